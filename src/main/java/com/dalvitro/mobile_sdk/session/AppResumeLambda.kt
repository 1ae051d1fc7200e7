/*
 * On return to the foreground, this resumes the owner's session when its state is 0. Otherwise it
 * sends a return event, but only if a pause was recorded and pausedTime is more than 60,000 ms
 * old.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiEventType
import java.util.Date

class AppResumeLambda(
    val owner: SessionManager,
) {

    suspend fun invoke() {
        val currentSession = owner.session
        if (currentSession.state == 0) {
            owner.resumeSession()
        } else {
            currentSession.pausedAt?.let {
                // Example: with a pausedTime of 1,000,000, the event is sent only once Date().time
                // exceeds 1,060,000. Any exception here is dropped.
                try {
                    // If more than 60 seconds passed
                    if (currentSession.pausedTime + 60_000 < Date().time) {
                        owner.sendEvent(ApiEventType.APP_RETURNS_FROM_BACKGROUND)
                    }
                } catch (e: Exception) {
                    // Catch any errors
                }
            }
        }
    }
}
