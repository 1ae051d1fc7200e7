/*
 * Stores the value it is resumed with, then returns the result of the manager's fetchToken called
 * with a null argument.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiEventType

internal class TokenContinuation(
    private val manager: SessionManager
) {
    private var result: Any? = null

    private var type: ApiEventType? = null

    private var owner: SessionManager? = null

    suspend fun resume(result: Any?): Any? {
        this.result = result
        return manager.fetchToken(null)
    }
}
