/*
 * Holds a key name and a boolean; invoking it writes that boolean into the given mutable
 * preferences, replacing any earlier value.
 */
package com.dalvitro.mobile_sdk.local_data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal class PutBooleanPreference(private val key: String, private val value: Boolean) {
    operator fun invoke(prefs: MutablePreferences) {
        prefs[booleanPreferencesKey(key)] = value
    }
}
