package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiEventType

class TokenUpdateLambda(
    val owner: SessionManager,
) {

    /**
     * Errors from sending the scheduled token update are swallowed and never rethrown.
     */
    suspend fun invoke() {
        try {
            owner.sendEvent(ApiEventType.TOKEN_SCHEDULED_UPDATE)
        } catch (e: Exception) {
            // Catch any errors from the API call
        }
    }
}
