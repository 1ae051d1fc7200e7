/*
 * Appends one SessionManager to the shared registry handlers under the registry mutex, returning
 * the add call's result.
 */
package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.sync.withLock

class AddHandler(
    private val target: SessionManager
) {
    suspend operator fun invoke(): Boolean {
        return SessionRegistry.mutex.withLock { SessionRegistry.handlers.add(target) };
    }
}
