/*
 * Stores the value it is resumed with, then returns the result of the manager's fetchRef call.
 */
package com.dalvitro.mobile_sdk.session

internal class RefContinuation(
    private val manager: SessionManager
) {
    private var result: Any? = null

    suspend fun resume(result: Any?): Any? {
        this.result = result
        return manager.fetchRef()
    }
}
