package com.ixvilin.app.squad

import com.ixvilin.app.data.LocalRun
import java.time.Instant

/**
 * Pure logic for the Squad no-squad onboarding state.
 */
object SquadOnboardingRules {
    /**
     * Most recent ended-at timestamp among runs that aren't squad-visible.
     * Null when there is no such run with an end time.
     */
    fun latestSoloRunEnd(runs: List<LocalRun>): Instant? = runs
        .filter { !it.isSquadVisible }
        .mapNotNull { it.endedAtMs }
        .maxOrNull()
        ?.let(Instant::ofEpochMilli)
}
