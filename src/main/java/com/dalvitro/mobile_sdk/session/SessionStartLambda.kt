/*
 * Starts the owning SessionManager's session when invoked.
 */
package com.dalvitro.mobile_sdk.session

class SessionStartLambda(
    val owner: SessionManager,
) {

    suspend fun invoke() {
        owner.startSession()
    }
}
