package com.jalrovik.icab.shared.data.api

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.PartData
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.copyTo
import io.ktor.utils.io.writeByteArray
import io.ktor.utils.io.writeSource
import kotlinx.io.Buffer
import java.util.UUID

/**
 * multipart/form-data body written from [parts], each prepared as an [IcabPreparedPart]: its header
 * lines (one per header name, the values joined with "; ") and a body opened only when written.
 */
class IcabMultiPartFormDataContent(parts: List<PartData>) : OutgoingContent.WriteChannelContent() {
    private val boundary = "icab-" + UUID.randomUUID().toString().replace("-", "")
    private val boundaryLine = "--$boundary\r\n".toByteArray()
    private val lastBoundary = "--$boundary--\r\n".toByteArray()

    override val contentType: ContentType =
        ContentType.MultiPart.FormData.withParameter("boundary", boundary)

    private val prepared: List<IcabPreparedPart> = parts.map { part ->
        val headers = buildString {
            part.headers.names().forEach { name ->
                append(name).append(": ").append(part.headers.getAll(name)!!.joinToString("; ")).append("\r\n")
            }
            append("\r\n")
        }.toByteArray()
        val size = part.headers[HttpHeaders.ContentLength]?.toLongOrNull()
        when (part) {
            is PartData.FormItem -> {
                val bytes = part.value.toByteArray()
                IcabPreparedPart.InputPart(headers, { Buffer().apply { write(bytes) } }, bytes.size.toLong())
            }
            is PartData.BinaryItem -> IcabPreparedPart.InputPart(headers, part.provider, size)
            is PartData.FileItem -> IcabPreparedPart.ChannelPart(headers, part.provider, size)
            is PartData.BinaryChannelItem -> IcabPreparedPart.ChannelPart(headers, part.provider, size)
        }
    }

    override val contentLength: Long? = prepared.fold(lastBoundary.size.toLong() as Long?) { total, part ->
        part.size?.let { size -> total?.plus(boundaryLine.size + part.headers.size + size + 2) }
    }

    override suspend fun writeTo(channel: ByteWriteChannel) {
        for (part in prepared) {
            channel.writeByteArray(boundaryLine)
            channel.writeByteArray(part.headers)
            when (part) {
                is IcabPreparedPart.InputPart -> part.provider().use { channel.writeSource(it) }
                is IcabPreparedPart.ChannelPart -> part.provider().copyTo(channel)
            }
            channel.writeByteArray("\r\n".toByteArray())
        }
        channel.writeByteArray(lastBoundary)
        channel.flush()
    }
}
