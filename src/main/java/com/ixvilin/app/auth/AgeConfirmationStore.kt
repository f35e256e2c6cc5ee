/*
 * Keeps per-user age confirmation in a preferences DataStore: confirm writes the current time
 * under a key built from the uid, and isConfirmed emits whether that key exists.
 */
package com.ixvilin.app.auth

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AgeConfirmationStore(private val prefs: DataStore<Preferences>) {
    // Confirmed once a timestamp has been stored for the user, whatever its value.
    fun isConfirmed(uid: String): Flow<Boolean> = prefs.data.map { it.contains(key(uid)) }

    suspend fun confirm(uid: String) {
        // A repeat call overwrites the earlier timestamp, since only the key's presence counts.
        prefs.edit { it[key(uid)] = System.currentTimeMillis() }
    }

    /**
     * Both methods build their key here, so they always match; for example, uid abc maps to
     * age.confirmed.abc.
     */
    internal fun key(uid: String): Preferences.Key<Long> = longPreferencesKey("age.confirmed.$uid")
}
