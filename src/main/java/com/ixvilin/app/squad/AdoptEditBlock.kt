/*
 * Supplies the edit block for a preferences DataStore edit that mirrors the given squad into the
 * store's cache key.
 */
package com.ixvilin.app.squad

import androidx.datastore.preferences.core.MutablePreferences

import com.ixvilin.app.net.dto.Squad

internal class AdoptEditBlock(
    private val squad: Squad?,
    private val store: SquadStore,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // A null squad removes the cached entry; otherwise the squad is stored as JSON from
        // store.squadJson.
        if (squad == null) {
            prefs.remove(store.cacheKey)
        } else {
            prefs[store.cacheKey] = store.squadJson.toJson(squad)
        }
    }
}
