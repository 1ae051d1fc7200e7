/*
 * Keeps typed values, one entry per StorageKey and app id, in a Jetpack DataStore of Preferences
 * opened on the application context, as an implementation of LocalStorage. Every getter and setter
 * turns the lowercased enum name of the StorageKey and the appId into one string through buildKey,
 * so the same StorageKey under two app ids gives two separate entries. Reads take one snapshot of
 * the data flow. Writes go through the suspend edit helpers. runBlocking wraps both, so each
 * LocalStorage call blocks its thread until DataStore answers. A null passed to any setter deletes
 * the entry.
 */
package com.dalvitro.mobile_sdk.local_data

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalvitro.mobile_sdk.configurations.ConfigConstants
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

class PreferenceStorage(private val application: Application): LocalStorage {

    /**
     * The delegate opens the DataStore file with this name on first access through a Context, and
     * every call here reaches it through the application.
     */
    val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "com.dalvitro.mobile_sdk")

    /**
     * first() takes only the current snapshot and does not keep collecting. A key that was never
     * written, or was removed, yields null.
     */
    override fun getLong(key: StorageKey, appId: String): Long? =
        runBlocking { application.dataStore.data.map {
            it[longPreferencesKey(buildKey(key.name.lowercase(), appId))]
        }.first() }


    /**
     * Same single-snapshot read as getLong. Only the preference key type differs, and the key name
     * is built the same way.
     */
    override fun getString(key: StorageKey, appId: String): String? =
        runBlocking { application.dataStore.data.map {
            it[stringPreferencesKey(buildKey(key.name.lowercase(), appId))]
        }.first() }

    override fun getInt(key: StorageKey, appId: String): Int? =
        runBlocking { application.dataStore.data.map {
            it[intPreferencesKey(buildKey(key.name.lowercase(), appId))]
        }.first() }

    override fun getBoolean(key: StorageKey, appId: String): Boolean? =
        runBlocking { application.dataStore.data.map {
            it[booleanPreferencesKey(buildKey(key.name.lowercase(), appId))]
        }.first() }

    /**
     * Reads a set written by setStringSet, or editStringSet with a name from buildKey. It returns
     * null when absent, not an empty set.
     */
    override fun getStringSet(key: StorageKey, appId: String): Set<String>? =
        runBlocking { application.dataStore.data.map {
            it[stringSetPreferencesKey(buildKey(key.name.lowercase(), appId))]
        }.first() }

    // A null value removes the key instead of storing it.
    suspend fun editBoolean(context: Context, key: String, value: Boolean?) {
        // edit returns non-null Preferences, so the elvis branch runs only when value itself is
        // null.
        value?.let {
            context.dataStore.edit { settings -> settings[booleanPreferencesKey(key)] = value }
        }?: run {
            context.dataStore.edit { settings -> settings.remove(booleanPreferencesKey(key)) }
        }
    }

    /**
     * Same set-or-remove rule as editBoolean. The key is used exactly as given, so a caller that
     * bypasses the setters must pass a name from buildKey or the getters won't find it.
     */
    suspend fun editInt(context: Context, key: String, value: Int?) {
        value?.let {
            context.dataStore.edit { settings ->  settings[intPreferencesKey(key)] = value }
        }?: run {
            context.dataStore.edit { settings ->  settings.remove(intPreferencesKey(key)) }
        }
    }

    suspend fun editLong(context: Context, key: String, value: Long?) {
        value?.let {
            context.dataStore.edit { settings ->  settings[longPreferencesKey(key)] = value }
        }?: run {
            context.dataStore.edit { settings ->  settings.remove(longPreferencesKey(key)) }
        }
    }

    suspend fun editString(context: Context, key: String, value: String?) {
        value?.let {
            context.dataStore.edit { settings ->  settings[stringPreferencesKey(key)] = value }
        }?: run {
            context.dataStore.edit { settings ->  settings.remove(stringPreferencesKey(key)) }
        }
    }

    /**
     * A null set removes the key. An empty set is stored as an empty set, which getStringSet then
     * returns instead of null.
     */
    suspend fun editStringSet(context: Context, key: String, values: Set<String>?) {
        values?.let {
            context.dataStore.edit { settings -> settings[stringSetPreferencesKey(key)] = values }
        }?: run {
            context.dataStore.edit { settings -> settings.remove(stringSetPreferencesKey(key)) }
        }
    }

    /**
     * Blocks until the edit is persisted, so a getString right after, with the same key and appId,
     * sees the new value or null.
     */
    override fun setString(value: String?, key: StorageKey, appId: String) {
        runBlocking {
            editString(
                application,
                buildKey(key.name.lowercase(), appId),
                value
            )
        }
    }

    override fun setInt(value: Int?, key: StorageKey, appId: String) {
        runBlocking {
            editInt(
                application,
                buildKey(key.name.lowercase(), appId),
                value
            )
        } }

    override fun setLong(value: Long?, key: StorageKey, appId: String) {
        runBlocking {
            editLong(
                application,
                buildKey(key.name.lowercase(), appId),
                value
            )
        }}

    override fun setBoolean(value: Boolean?, key: StorageKey, appId: String) {
        runBlocking {
            editBoolean(
                application,
                buildKey(key.name.lowercase(), appId),
                value
            )
        }}

    override fun setStringSet(values: Set<String>?, key: StorageKey, appId: String) {
        runBlocking {
            editStringSet(
                application,
                buildKey(key.name.lowercase(), appId),
                values
            )
        }}

    /**
     * Removes, in one edit transaction, every key whose name starts with the buildKey prefix for appId. Keys with any
     * other prefix are left in place.
     */
    override fun clear(appId: String) {
        runBlocking {
            // All removals happen inside one edit block, so they are written together.
            application.dataStore.edit { preferences ->
                preferences.asMap().keys.forEach { key ->
                    if(key.name.startsWith(buildKey("", appId))) {
                        when(key) {
                            is androidx.datastore.preferences.core.Preferences.Key<*> -> {
                                preferences.remove(key)
                            }
                        }
                    }
                }
            }
        }
    }

    internal fun buildKey(key: String, appId: String): String {
        // Lays out the stored name as the formatted app part, a dot, then the key. clear relies on
        // this layout to find an app's entries.
        return "${ConfigConstants.format("com.dalvitro.mobile_sdk.%@", appId)}.${key}"
    }
}
