/*
 * Fetches the message list on demand through StateViewModel.call, with no paging.
 */
package com.jalrovik.icab.shared.presentation.messages

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.domain.repository.MessageRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.launch

class MessagesViewModel(private val repo: MessageRepository) : StateViewModel<MessagesUiState>(MessagesUiState()) {

    override fun MessagesUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun load() {
        // Each load replaces the whole list; a failure leaves the previous messages in place and
        // shows the error.
        viewModelScope.launch { call({ repo.listMessages() }) { copy(messages = it) } }
    }
}
