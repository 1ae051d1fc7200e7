/*
 * Replaces the session's map with the given one while holding the manager's mutex, so the write is
 * serialized with the other locked jobs.
 */
package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class SetMapJob(
    private val manager: SessionManager,
    private val newMap: HashMap<String, Any?>
) {
    suspend fun run(scope: CoroutineScope) {
        val mutex = manager.mutex
        mutex.withLock {
            manager.session.map = newMap
        }
    }
}
