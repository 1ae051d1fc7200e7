/*
 * Stores the value it is resumed with, then returns the manager's send result with all three
 * arguments null.
 */
package com.dalvitro.mobile_sdk.session

internal class SendContinuation(
    private val manager: SessionManager
) {
    private var result: Any? = null

    suspend fun resume(result: Any?): Any? {
        this.result = result
        return manager.send(null, null, null)
    }
}
