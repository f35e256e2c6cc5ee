package com.ixvilin.app.squad

/** A bottom sheet the captain's control cluster can raise. */
enum class SquadSheet {
    /**
     * No sheet is raised.
     */
    None,
    Invite,
    Crest,
    HandOver,
    Rename,
}
