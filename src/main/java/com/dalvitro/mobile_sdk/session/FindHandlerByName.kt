/*
 * Returns the first registered SessionManager whose config name equals the target name, searching
 * under the registry mutex, or null.
 */
package com.dalvitro.mobile_sdk.session

import kotlinx.coroutines.sync.withLock

class FindHandlerByName(private val targetName: String?) {
    suspend operator fun invoke(): SessionManager? {
        return SessionRegistry.mutex.withLock {
            SessionRegistry.handlers.find {
                // A null target name matches any handler, so the first registered one is returned.
                targetName == null || it.config.name == targetName
            }
        }
    }
}
