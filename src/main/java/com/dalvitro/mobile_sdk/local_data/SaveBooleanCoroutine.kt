/*
 * When invoked, saves one nullable boolean through PreferenceStorage, using the application that
 * store holds.
 */
package com.dalvitro.mobile_sdk.local_data

internal class SaveBooleanCoroutine(
    private val store: PreferenceStorage,
    private val config: StorageConfig,
    private val key: String,
    private val value: Boolean?
) {
    suspend operator fun invoke() {
        try {
            // The stored name comes from buildKey with config.prefix, not from key alone, and
            // value is passed on as given.
            val fullKey = store.buildKey(config.prefix, key)
            store.editBoolean(store.application, fullKey, value)
        } catch (e: Exception) {
            // Storage failures are ignored.
        }
    }
}
