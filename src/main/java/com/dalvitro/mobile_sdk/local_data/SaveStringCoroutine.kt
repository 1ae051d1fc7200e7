/*
 * When invoked, saves one string through PreferenceStorage, using the application that store
 * holds.
 */
package com.dalvitro.mobile_sdk.local_data

internal class SaveStringCoroutine(
    private val store: PreferenceStorage,
    private val config: StorageConfig,
    private val key: String,
    private val value: String
) {
    suspend operator fun invoke() {
        try {
            // The stored name comes from buildKey with config.prefix, not from key alone, and the
            // value is passed on as given.
            val fullKey = store.buildKey(config.prefix, key)
            store.editString(store.application, fullKey, value)
        } catch (e: Exception) {
            // Storage failures are ignored.
        }
    }
}
