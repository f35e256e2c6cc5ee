package com.ixvilin.app.runengine

/// Post-run summary: everything the end-of-run screen needs.
data class RunSummary(
    val totalDistanceMeters: Double,
    val blocksTouched: Int,
    val heatByBlock: Map<String, Double>,
    val totalPasses: Int,
    val grossSeconds: Double,
    val netSeconds: Double,
    /// The display line of the run, capped to `maxStoredPolylinePoints`.
    val polyline: List<Coordinate>,
    /// The map's own account: why the line skips where it does, and how far.
    val bridges: List<TraceBridge>,
    val blockResults: List<RunBlockResult>,
) {
    val durations: RunDurations
        get() = RunDurations.clamped(grossSeconds, netSeconds)

    /**
     * Sums the same bridge lengths as the trace's own bridgedMeters, so the two totals agree.
     */
    val bridgedMeters: Double
        get() = bridges.sumOf { it.lengthMeters }

    val encircledBlocks: List<RunBlockResult>
        get() = blockResults.filter { it.isEncircled }

    companion object {
        /// Hard ceiling on the points a summary's polyline keeps.
        const val maxStoredPolylinePoints: Int = 1000

        fun of(session: RunSession): RunSummary {
            // A run with no raw fixes reports zero gross and net seconds instead of reading the
            // session's final durations.
            val durations = if (session.rawTrail.isEmpty()) {
                RunDurations.unbroken(0.0)
            } else {
                session.finalDurations
            }
            // blocksTouched counts only blocks with positive heat, while heatByBlock keeps every
            // entry, zero-heat ones included.
            return RunSummary(
                totalDistanceMeters = session.distanceMeters,
                blocksTouched = session.optimisticHeat.count { (_, heat) -> heat > 0 },
                heatByBlock = session.optimisticHeat.toMap(),
                totalPasses = session.contributionsByBlock.values.sum(),
                grossSeconds = durations.grossSeconds,
                netSeconds = durations.netSeconds,
                polyline = Polyline.capped(session.trace.displayPolyline, maxStoredPolylinePoints),
                bridges = session.trace.bridges.toList(),
                blockResults = RunBlockResult.results(session),
            )
        }
    }
}
