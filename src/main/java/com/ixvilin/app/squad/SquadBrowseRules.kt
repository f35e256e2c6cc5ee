package com.ixvilin.app.squad

/**
 * The browse list's copy. The empty hint differs for a blank query and for a
 * search that found nothing.
 */
object SquadBrowseRules {
    const val title = "Browse squads"
    const val startSquad = "Start a squad"
    const val searchHint = "Search by name"

    /** Quiet the keystroke burst so a live query doesn't refire per character. */
    const val debounceMs = 300L
    const val failureTitle = "Couldn't load squads"
    const val failureBody = "The server didn't answer who's out there. Nothing is lost — try again."

    /**
     * The query is trimmed first, so a query of only spaces still gets the start-one hint, not the
     * no-match one.
     */
    fun emptyHint(query: String): String =
        if (query.trim().isEmpty()) "Be the first — start one." else "Check the spelling, or ask the captain for an invite code."
}
