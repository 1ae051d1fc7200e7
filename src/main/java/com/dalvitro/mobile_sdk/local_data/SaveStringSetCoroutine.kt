/*
 * When invoked, saves one set of strings through PreferenceStorage, using the application that
 * store holds.
 */
package com.dalvitro.mobile_sdk.local_data

internal class SaveStringSetCoroutine(
    private val store: PreferenceStorage,
    private val config: StorageConfig,
    private val key: String,
    private val values: Set<String>
) {
    suspend operator fun invoke() {
        try {
            // The stored name comes from buildKey with config.prefix, not from key alone, and the
            // whole set is passed on as given.
            val fullKey = store.buildKey(config.prefix, key)
            store.editStringSet(store.application, fullKey, values)
        } catch (e: Exception) {
            // Storage failures are ignored.
        }
    }
}
