/*
 * Uploads the client's identity piece through call, and separately fetches an image by resource
 * path for preview.
 */
package com.jalrovik.icab.shared.presentation.piece

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.presentation.StateViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The client's identity piece: its upload, and an image of it read back for preview. */
class PieceViewModel(private val repo: ClientRepository) : StateViewModel<PieceUiState>(PieceUiState()) {

    override fun PieceUiState.withStatus(isLoading: Boolean, error: AppError?) =
        copy(isLoading = isLoading, error = error)

    fun upload(payload: UploadPiecePayload) {
        // On success the state takes the profile the upload returned.
        viewModelScope.launch { call({ repo.uploadPiece(payload) }) { copy(user = it) } }
    }

    /** The image, or null when it can't be read. */
    fun loadImage(resourcePath: String) {
        // loadPieceImage yields bytes or null rather than an ApiResult, so loading is set by hand;
        // clearing the image first keeps an old preview from showing while the new one loads.
        _state.update { it.copy(isLoading = true, image = null) }
        viewModelScope.launch {
            val bytes = repo.loadPieceImage(resourcePath)
            _state.update { it.copy(isLoading = false, image = bytes) }
        }
    }
}
