package com.ixvilin.app.run

/** Gate on the GPS picker: how accurate the current lock is. */
sealed interface RunReadiness {

    /**
     * No lock yet and the fallback has not elapsed, so start stays disabled.
     */
    data object Locating : RunReadiness

    /** Lock at or under 20 m. */
    data class Ready(val accuracyM: Double) : RunReadiness

    /** Lock over 20 m; start is still allowed. */
    data class AlmostReady(val accuracyM: Double) : RunReadiness

    /** No block data is loaded for this area. */
    data object NoBlocks : RunReadiness

    /** No lock yet, but the fallback elapsed or a last-known position exists; start is allowed. */
    data object StartAnyway : RunReadiness

    /** True when a lock is present (Ready or Almost Ready). */
    val isFilled: Boolean
        get() = this is Ready || this is AlmostReady

    /** The button label this state shows. */
    val buttonTitle: String
        get() = when (this) {
            is StartAnyway -> startAnywayTitle
            else -> startTitle
        }

    /** False while locating or when no blocks are loaded. */
    val canStart: Boolean
        get() = this !is Locating && this !is NoBlocks

    /**
     * Extra copy shown under the button; only Start Anyway sets one, and every other state gives
     * null.
     */
    val caption: String?
        get() = when (this) {
            is StartAnyway -> "Trace begins at your first fix."
            else -> null
        }

    /** Status line text. */
    val lineText: String
        get() = when (this) {
            is Locating -> "Locating you…"
            is Ready -> "Ready · ±${Math.round(accuracyM)} m"
            is AlmostReady -> "Almost ready · ±${Math.round(accuracyM)} m"
            is NoBlocks -> "No blocks loaded here"
            is StartAnyway -> "Locating you…"  // the caption carries the honest copy
        }

    companion object {
        /** How long to wait for a lock before offering to start anyway. */
        const val fallbackAfterMs = 8_000L

        const val startTitle = "Start run"
        const val startAnywayTitle = "Start anyway"

        fun resolve(
            accuracyM: Double?,
            hasBlocks: Boolean,
            fallbackElapsed: Boolean,
            hasLastKnownPosition: Boolean = false,
        ): RunReadiness = when {
            // No lock yet: keep locating until the fallback elapses or a last-known position exists.
            accuracyM == null -> if (fallbackElapsed || hasLastKnownPosition) {
                // Not filled but startable; the status line still reads Locating, so the caption
                // explains it.
                StartAnyway
            } else {
                Locating
            }
            // Checked only once a lock exists, so without a lock the state is Locating or Start
            // Anyway even where no blocks are loaded.
            !hasBlocks -> NoBlocks
            // Exactly 20.0 m counts as Ready; anything larger is Almost Ready.
            accuracyM <= 20.0 -> Ready(accuracyM)
            else -> AlmostReady(accuracyM)
        }
    }
}
