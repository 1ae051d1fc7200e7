/*
 * Stores the value it is resumed with, then returns the result of the manager's sendBatch called
 * with a null batch.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.models.EventBatch

internal class SyncContinuation(
    private val manager: SessionManager
) {
    private var result: Any? = null

    suspend fun resume(result: Any?): Any? {
        this.result = result
        return manager.sendBatch(null as EventBatch?)
    }
}
