/*
 * Adds one item to the manager's shared item collection while holding the manager's mutex, and
 * returns the collection's add result.
 */
package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class AddItemJob(
    private val manager: SessionManager,
    private val item: String
) {
    suspend fun run(scope: CoroutineScope): Boolean {
        val mutex = manager.mutex
        mutex.withLock {
            return manager.items.add(item)
        }
    }
}
