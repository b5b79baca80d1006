/*
 * Fetches the message list by delegating straight to MessagesApi.list, returning its ApiResult
 * without any mapping.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.MessagesApi
import com.jalrovik.icab.shared.data.model.Message

/** Accès à la liste des messages. */
class MessageRepository(private val api: MessagesApi) {
    suspend fun listMessages(): ApiResult<List<Message>> = api.list()
}
