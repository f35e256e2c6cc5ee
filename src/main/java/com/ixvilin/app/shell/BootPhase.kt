package com.ixvilin.app.shell

import com.ixvilin.app.net.dto.MeResponse

/** Boot state: still loading, ready with the signed-in user, or failed. */
sealed interface BootPhase {
    /**
     * Because BootPhase is sealed, a when over it needs no else branch once all three cases are
     * handled.
     */
    data object Loading : BootPhase
    data class Ready(val me: MeResponse) : BootPhase
    data class Failed(val error: Throwable) : BootPhase
}
