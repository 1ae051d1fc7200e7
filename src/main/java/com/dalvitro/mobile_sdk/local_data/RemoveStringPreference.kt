/*
 * Holds a key name; invoking it deletes the string entry under that name from the given mutable
 * preferences.
 */
package com.dalvitro.mobile_sdk.local_data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal class RemoveStringPreference(
    private val key: String
) {
    operator fun invoke(prefs: MutablePreferences) {
        prefs.remove(stringPreferencesKey(key))
    }
}
