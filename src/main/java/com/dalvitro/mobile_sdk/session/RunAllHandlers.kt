/*
 * Flushes each registered handler in list order while holding the registry mutex, so the other
 * registry operations shown wait until every flush ends.
 */
package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.sync.withLock

class RunAllHandlers {
    suspend operator fun invoke() =
        SessionRegistry.mutex.withLock { SessionRegistry.handlers.forEach { it.flush() } }
}
