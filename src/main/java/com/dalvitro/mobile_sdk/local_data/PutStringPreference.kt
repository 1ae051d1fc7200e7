/*
 * Holds a key name and a string; invoking it writes that string into the given mutable
 * preferences, replacing any earlier value.
 */
package com.dalvitro.mobile_sdk.local_data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal class PutStringPreference(
    private val key: String,
    private val value: String
) {
    operator fun invoke(prefs: MutablePreferences) {
        prefs[stringPreferencesKey(key)] = value
    }
}
