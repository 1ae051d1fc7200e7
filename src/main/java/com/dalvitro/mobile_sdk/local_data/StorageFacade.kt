/*
 * Gives the rest of the program one process-wide access point to a LocalStorage, and moves data
 * into it from another LocalStorage. application and storage are lateinit, so they must be
 * assigned before any method uses them, or Kotlin throws UninitializedPropertyAccessException.
 * getString and setString only forward to storage. migrateStorage runs only when a flag in the
 * source is true, and it moves the values of each listed app id across.
 */
package com.dalvitro.mobile_sdk.local_data

import android.app.Application

object StorageFacade {

    /**
     * Never read by the code here. It has to be set separately from storage.
     */
    lateinit var application: Application

    lateinit var storage: LocalStorage

    fun getString(key: StorageKey, appId: String): String? {
        return storage.getString(key, appId)
    }

    fun setString(value: String?, key: StorageKey, appId: String) {
        storage.setString(value, key, appId)
    }

    // Moves every stored value of the given app ids from the source into the current storage, once.
    fun migrateStorage(source: LocalStorage, appIds: ArrayList<String>) {
        // The gate is STORAGE_ENABLED read from the source under the app id "PXSDK". Null and
        // false both skip the migration.
        val storageMigrated: StorageKey = StorageKey.STORAGE_ENABLED
        val isMigrated: Boolean? = source.getBoolean(storageMigrated, "PXSDK")
        if(isMigrated != null && isMigrated) {
            storageMigrated.let {
                // Cleared before any copying, so later calls do nothing. If copying stops partway,
                // it won't be retried.
                source.setBoolean(false, it, "PXSDK")
                storageMigrated.let {
                    // Visits every StorageKey for every app id. For example, 3 keys and 2 app ids
                    // give 6 typed read-copy-remove steps, chosen by getValueType.
                    StorageKey.values().forEach { key: StorageKey ->
                        appIds.forEach { appId ->
                            when(key.getValueType()) {
                                ValueType.LONG -> {
                                    // run receives the value as this. A missing value skips the
                                    // write and leaves whatever storage already holds. Writing
                                    // null then removes the source entry whether or not it
                                    // existed.
                                    source.getLong(key, appId)
                                        ?.run { storage.setLong(this, key, appId) }
                                    source.setLong(null, key, appId)
                                }
                                ValueType.BOOLEAN -> {
                                    source.getBoolean(key, appId)
                                        ?.run { storage.setBoolean(this, key, appId) }
                                    source.setBoolean(null, key, appId)
                                }
                                ValueType.SET_STRING -> {
                                    source.getStringSet(key,appId)
                                        ?.run { storage.setStringSet(this, key, appId) }
                                    source.setStringSet(null, key, appId)
                                }
                                ValueType.INT -> {
                                    source.getInt(key, appId)
                                        ?.run { storage.setInt(this, key, appId) }
                                    source.setInt(null, key, appId)
                                }
                                ValueType.STRING -> {
                                    source.getString(key, appId)
                                        ?.run { storage.setString(this, key, appId) }
                                    source.setString(null, key, appId)
                                }
                            }
                        }
                    }

                    // Afterwards, removes any source entries left under each app id's prefix,
                    // including names that match no StorageKey.
                    appIds.forEach {
                        source.clear(it)
                    }
                }
            }
        }
    }
}
