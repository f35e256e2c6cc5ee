/*
 * Supplies the edit block that overwrites the cached squad JSON with the squad taken from a detail
 * response.
 */
package com.ixvilin.app.squad

import androidx.datastore.preferences.core.MutablePreferences

import com.ixvilin.app.net.dto.SquadDetailResponse

internal class RefreshEditBlock(
    private val store: SquadStore,
    private val detail: SquadDetailResponse,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Any earlier value under the same key is replaced.
        prefs[store.cacheKey] = store.squadJson.toJson(detail.squad)
    }
}
