/*
 * Stores the value it is resumed with, then returns the result of the manager's refresh call.
 */
package com.dalvitro.mobile_sdk.session

internal class RefSyncContinuation(
    private val manager: SessionManager
) {
    private var result: Any? = null

    suspend fun resume(result: Any?): Any? {
        this.result = result
        return manager.refresh()
    }
}
