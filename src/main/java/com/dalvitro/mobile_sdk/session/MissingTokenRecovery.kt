/*
 * Reports a missing token after a solved challenge, then resets the handler.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiEventType

class MissingTokenRecovery(
    private val handler: SessionManager
) {
    suspend operator fun invoke() {
        // Exceptions from sending are swallowed so a failed send does not skip the reset.
        try { handler.sendEvent(ApiEventType.MISSING_TOKEN_AFTER_CHALLENGE_SOLVED) } catch (ignore: Exception) {}
        handler.reset()
    }
}
