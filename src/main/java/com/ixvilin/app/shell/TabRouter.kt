package com.ixvilin.app.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide router for cross-tab requests, held as observable Compose state so the shell can
 * react to a requested tab switch.
 */
class TabRouter {
    /**
     * Stays set after the switch; nothing here clears it back to null.
     */
    var requested: Tab? by mutableStateOf(null)

    /**
     * "Run the cover": switch to the map and centre on the focused cover. A boolean alongside
     * the tab request; the tab switch itself still goes through [requested].
     */
    var runCoverRequested: Boolean by mutableStateOf(false)
        private set

    fun request(tab: Tab) {
        requested = tab
    }

    fun requestRunCover() {
        // Set before the tab request, so anything reacting to the switch to Map already sees the
        // flag.
        runCoverRequested = true
        request(Tab.Map)
    }

    /**
     * The flag is only cleared here, so it stays true until the map handles it.
     */
    fun runCoverConsumed() {
        runCoverRequested = false
    }
}
