/*
 * Stores the value it is resumed with, then returns the manager's fetch result for a null
 * argument.
 */
package com.dalvitro.mobile_sdk.session

internal class FetchContinuation(
    private val manager: SessionManager
) {
    private var result: Any? = null

    suspend fun resume(result: Any?): Any? {
        this.result = result
        return manager.fetch(null)
    }
}
