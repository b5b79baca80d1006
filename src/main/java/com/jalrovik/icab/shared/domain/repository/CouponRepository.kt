/*
 * Checks a coupon code against a phone number by passing both to the coupons API and returning its
 * result unchanged.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.CouponsApi
import com.jalrovik.icab.shared.data.model.ValidateCouponResponse

class CouponRepository(private val api: CouponsApi) {
    suspend fun validate(code: String, telephone: String): ApiResult<ValidateCouponResponse> =
        api.validate(code, telephone)
}
