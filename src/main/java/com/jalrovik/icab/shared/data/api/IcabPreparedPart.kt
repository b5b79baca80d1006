package com.jalrovik.icab.shared.data.api

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.Input

/**
 * A prepared multipart part: pre-encoded header bytes, a lazily opened
 * body and its optional size.
 */
internal sealed class IcabPreparedPart(val headers: ByteArray, val size: Long?) {
    /**
     * Bodies come from a provider and are opened only on demand. A null size means the length is
     * unknown.
     */
    class InputPart(
        headers: ByteArray,
        val provider: () -> Input,
        size: Long?,
    ) : IcabPreparedPart(headers, size)

    class ChannelPart(
        headers: ByteArray,
        val provider: () -> ByteReadChannel,
        size: Long?,
    ) : IcabPreparedPart(headers, size)
}
