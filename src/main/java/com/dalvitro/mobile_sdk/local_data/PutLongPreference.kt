/*
 * Holds a key name and a long; invoking it writes that long into the given mutable preferences,
 * replacing any earlier value.
 */
package com.dalvitro.mobile_sdk.local_data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey

internal class PutLongPreference(
    private val key: String,
    private val value: Long
) {
    operator fun invoke(prefs: MutablePreferences) {
        prefs[longPreferencesKey(key)] = value
    }
}
