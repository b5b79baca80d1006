/*
 * Posts a coupon code and phone number as JSON and turns the reply into an ApiResult. A success
 * envelope yields its data. A failure envelope yields an AppError built from its error name and
 * message, and session or authorization errors also notify SessionInvalidationBus. Cancellation is
 * rethrown at both catch levels, so cancelling the coroutine never becomes a Failure.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ValidateCouponRequest
import com.jalrovik.icab.shared.data.model.ValidateCouponResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Validation de coupon promotionnel (`POST /coupons/validate`).
 */
class CouponsApi(private val client: ApiClient) {

    suspend fun validate(code: String, telephone: String): ApiResult<ValidateCouponResponse> {
        return try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/coupons/validate")) {
                contentType(ContentType.Application.Json)
                setBody(ValidateCouponRequest(code, telephone))
            }
            // Un corps illisible devient une erreur serveur portant le code HTTP.
            val envelope = try {
                response.body<ApiEnvelope<ValidateCouponResponse>>()
            } catch (e: CancellationException) {
                // This catch must come before the Throwable catch below it, which would otherwise
                // swallow the cancellation.
                throw e
            } catch (e: Throwable) {
                // This `return` leaves validate at once and skips the success and error checks
                // that follow.
                return ApiResult.Failure(AppError.Server("R\u00e9ponse serveur invalide (HTTP ${response.status.value})"))
            }
            val data = envelope.data
            // A success without data validates nothing: the coupon reads as not valid.
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success && data == null) {
                ApiResult.Success(ValidateCouponResponse(valid = false))
            } else {
                // Missing fields fall back to defaults: an envelope with success false and no
                // error gives UNKNOWN_ERROR with "Erreur inconnue.".
                val errorName = envelope.error?.name ?: "UNKNOWN_ERROR"
                val errorMessage = envelope.error?.message ?: "Erreur inconnue."
                val error = appErrorFromServer(errorName, errorMessage)
                // Only these three kinds notify the bus. Other server errors are returned with no
                // side effect.
                if (error is AppError.NoSession || error is AppError.InvalidSession || error is AppError.NotAuthorized) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(error)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            // The inner block already catches every error from reading the body, so a
            // SerializationException here can only come from the post call itself.
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
