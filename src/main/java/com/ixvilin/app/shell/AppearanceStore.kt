/*
 * Keeps the chosen Appearance in a Preferences DataStore as its lowercased enum name. The
 * appearance flow decodes the stored value on every emission, and set and advance write it back.
 */
package com.ixvilin.app.shell

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixvilin.app.designsystem.Appearance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Persists the user's theme choice. */
class AppearanceStore(private val prefs: DataStore<Preferences>) {

    val appearance: Flow<Appearance> = prefs.data.map { p ->
        val stored = p[KEY]
        // The stored string is compared with each lowercased entry name, so a missing key or an
        // unrecognised value falls back to System.
        Appearance.entries.firstOrNull { it.name.lowercase() == stored } ?: Appearance.System
    }

    suspend fun set(appearance: Appearance) {
        // This must write the same lowercased form the flow compares against, or every read would
        // fall back to System.
        prefs.edit { it[KEY] = appearance.name.lowercase() }
    }

    /** Switches to the next appearance, wrapping around after the last one. */
    suspend fun advance(current: Appearance) {
        set(Appearance.entries[(current.ordinal + 1) % Appearance.entries.size])
    }

    private companion object {
        val KEY = stringPreferencesKey("ixvilin.appearance")
    }
}
