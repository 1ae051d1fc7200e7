/*
 * Holds a key name and an int; invoking it writes that int into the given mutable preferences,
 * replacing any earlier value.
 */
package com.dalvitro.mobile_sdk.local_data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

internal class PutIntPreference(
    private val key: String,
    private val value: Int
) {
    operator fun invoke(prefs: MutablePreferences) {
        prefs[intPreferencesKey(key)] = value
    }
}
