/*
 * Returns the first registered SessionManager whose matches check accepts this URL and request
 * settings, searching under the registry mutex, or null if none does.
 */
package com.dalvitro.mobile_sdk.session

import java.net.URL
import com.dalvitro.mobile_sdk.business_logic.RequestConfig
import kotlinx.coroutines.sync.withLock

class FindHandlerForUrl(
    private val url: URL,
    private val settings: RequestConfig
) {
    suspend operator fun invoke(): SessionManager? {
        return SessionRegistry.mutex.withLock { SessionRegistry.handlers.find { it.matches(url, settings) } }
    }
}
