/*
 * Removes every registered SessionManager whose config name equals the target's, under the
 * registry mutex, returning true if any was removed.
 */
package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.sync.withLock

class RemoveMatchingHandlers(
    private val target: SessionManager
) {
    suspend operator fun invoke(): Boolean {
        return SessionRegistry.mutex.withLock { SessionRegistry.handlers.removeAll { hasSameKey(target, it) } };
    }

    /**
     * Handlers count as duplicates only by config name, so a target sharing a name with a
     * different handler removes that one too.
     */
    private fun hasSameKey(one: SessionManager, two: SessionManager) =
        two.config.name == one.config.name
}
