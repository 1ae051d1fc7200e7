/*
 * Records an app-went-to-background event on the owning SessionManager when invoked.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiEventType

class AppBackgroundLambda(
    val owner: SessionManager,
) {

    suspend fun invoke() {
        owner.recordEvent(type = ApiEventType.APP_WENT_TO_BACKGROUND)
    }
}
