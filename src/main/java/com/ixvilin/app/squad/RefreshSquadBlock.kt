/*
 * Persists a squad detail response by running a RefreshEditBlock inside one DataStore edit.
 */
package com.ixvilin.app.squad

import androidx.datastore.preferences.core.edit

import com.ixvilin.app.net.dto.SquadDetailResponse

import kotlinx.coroutines.CoroutineScope

internal class RefreshSquadBlock(
    private val store: SquadStore,
    private val detail: SquadDetailResponse,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // edit suspends until DataStore has committed the change, and other edits do not
        // interleave with it.
        store.dataStore.edit(RefreshEditBlock(store, detail))
    }
}
