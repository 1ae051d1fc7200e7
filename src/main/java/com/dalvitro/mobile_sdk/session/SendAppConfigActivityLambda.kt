/*
 * Sends a SEND_APP_CONFIG_ACTIVITY request for the owner's current session through the given
 * ApiClient, and drops any exception this raises.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiClient
import com.dalvitro.mobile_sdk.api_data.ApiEnvelope
import com.dalvitro.mobile_sdk.api_data.ApiEventType
import com.dalvitro.mobile_sdk.api_data.ApiRequest

class SendAppConfigActivityLambda(
    val owner: SessionManager,
    val appId: String,
    val sessionId: String,
    val extra: String,
    val apiClient: ApiClient,
) {

    suspend fun invoke() {
        try {
            // appId becomes appSignature, sessionId becomes the token and extra becomes the hint.
            // The session is read from the owner when invoke runs.
            val request =
                ApiRequest(
                    session = owner.session,
                    appSignature = appId,
                    token = sessionId,
                    hint = extra,
                    type = ApiEventType.SEND_APP_CONFIG_ACTIVITY,
                )
            val envelope = ApiEnvelope(request = request)

            apiClient.send(envelope)
        } catch (e: Exception) {
            // Catch any errors from the API call
        }
    }
}
