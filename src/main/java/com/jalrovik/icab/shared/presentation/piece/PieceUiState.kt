package com.jalrovik.icab.shared.presentation.piece

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.presentation.BaseUiState

/** user: the profile after the upload, with the piece's resource keys; image: the bytes read back. */
data class PieceUiState(
    val user: ClientUser? = null,
    val image: ByteArray? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
