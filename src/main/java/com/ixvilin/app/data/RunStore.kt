package com.ixvilin.app.data

/** The run storage operations that RunDao provides. */
interface RunStore {
    /**
     * RunDao overrides these, so Room generates their bodies from its annotations.
     */
    suspend fun run(id: String): LocalRun?
    suspend fun insertRun(run: LocalRun)
    suspend fun updateRun(run: LocalRun)
    suspend fun insertPoints(points: List<LocalTrackPoint>)
}
