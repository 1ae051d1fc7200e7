/*
 * Drains the manager's pending items into one event batch and sends it for the stored user id,
 * passing the session's user id as the storage default.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.local_data.StorageKey
import com.dalvitro.mobile_sdk.models.EventBatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class FlushEventsJob(
    private val manager: SessionManager
) {
    suspend fun run(scope: CoroutineScope) {
        val userId = manager.storage.getString(StorageKey.USER_ID, manager.session.userId)
            ?: return
        // A null or empty user id returns before the items are touched, so queued items wait for a
        // later flush.
        if (userId.length <= 0) {
            return
        }

        val items = mutableListOf<String>()
        // Copying and clearing under the same lock means each queued item goes into exactly one
        // batch.
        manager.mutex.withLock {
            for (item in manager.items) {
                items.add(item)
            }
            manager.items.clear()
        }
        if (items.isEmpty()) {
            return
        }

        manager.sendBatch(EventBatch(userId, null, items))
    }
}
