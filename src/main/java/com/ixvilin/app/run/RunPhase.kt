/*
 * Models the stages of a run, and only Finished carries the run's summary.
 */
package com.ixvilin.app.run

import com.ixvilin.app.runengine.RunSummary

sealed interface RunPhase {
    data object Idle : RunPhase
    data object Running : RunPhase
    data object Finishing : RunPhase
    data class Finished(val summary: RunSummary) : RunPhase
}
