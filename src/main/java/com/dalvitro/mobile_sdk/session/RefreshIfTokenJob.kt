/*
 * Asks the manager to refresh only when the session currently holds a token, and otherwise does
 * nothing.
 */
package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.CoroutineScope

internal class RefreshIfTokenJob(
    private val manager: SessionManager
) {
    suspend fun run(scope: CoroutineScope) {
        if (manager.session.token != null) {
            manager.refresh()
        }
    }
}
