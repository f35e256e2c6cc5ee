package com.ixvilin.app.map

/** Runslot ownership state: neutral, held or contested. */
enum class ContestedState {
    Neutral,
    Held,
    /**
     * Only Contested runslots owned by the caller's squad become alerts.
     */
    Contested,
}
