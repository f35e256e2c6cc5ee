/*
 * Squad browsing is either loading, loaded with squads and their query, or failed.
 */
package com.ixvilin.app.squad

import com.ixvilin.app.net.dto.Squad

sealed interface BrowseState {
    data object Loading : BrowseState

    data class Loaded(val squads: List<Squad>, val query: String) : BrowseState

    data class Failed(val detail: String) : BrowseState
}
