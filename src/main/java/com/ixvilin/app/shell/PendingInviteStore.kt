/*
 * Keeps one pending invite code in a preferences DataStore, observed through a flow and changed by
 * suspending set and clear calls.
 */
package com.ixvilin.app.shell

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PendingInviteStore(private val prefs: DataStore<Preferences>) {
    companion object { val KEY = stringPreferencesKey("invite.pending.code") }
    /**
     * Emits null while no code is stored, such as after clear.
     */
    val code: Flow<String?> = prefs.data.map { it[KEY] }
    suspend fun set(code: String) { prefs.edit { it[KEY] = code } }
    suspend fun clear() { prefs.edit { it.remove(KEY) } }
}
