package com.ixvilin.app.run

import com.ixvilin.app.map.RunCanvasState
import com.ixvilin.app.runengine.EncirclementEvent
import com.ixvilin.app.runengine.RunDurations

/**
 * What the run screen shows, republished by [RunController]. The defaults are the idle screen.
 */
data class RunState(
    val phase: RunPhase = RunPhase.Idle,
    val distanceMeters: Double = 0.0,
    val durations: RunDurations = RunDurations(0.0, 0.0),
    val isPaused: Boolean = false,
    val pausedSinceMs: Long? = null,
    val currentBlockName: String? = null,
    val currentHeat: Double = 0.0,
    /** At least one raw fix has arrived this run. */
    val hasFix: Boolean = false,
    val encircledCount: Int = 0,
    val latestEvent: EncirclementEvent? = null,
    val canvas: RunCanvasState? = null,
) {
    /** A run is started and not yet finished. */
    val isRecording: Boolean get() = phase == RunPhase.Running || phase == RunPhase.Finishing
}
