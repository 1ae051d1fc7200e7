/*
 * Always asks the manager to refresh; the coroutine scope it receives goes unused.
 */
package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.CoroutineScope

internal class RefreshJob(
    private val manager: SessionManager
) {
    suspend fun run(scope: CoroutineScope) {
        manager.refresh()
    }
}
