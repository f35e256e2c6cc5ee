/*
 * Supplies the edit block that deletes the store's cached squad entry and leaves other preference
 * keys as they are.
 */
package com.ixvilin.app.squad

import androidx.datastore.preferences.core.MutablePreferences

internal class ClearEditBlock(private val store: SquadStore) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.remove(store.cacheKey)
    }
}
