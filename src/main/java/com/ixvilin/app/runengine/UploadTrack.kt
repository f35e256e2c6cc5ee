package com.ixvilin.app.runengine

/**
 * Builds the server-upload payload track: raw points with `t` relative to
 * the anchor time, plus a `gap` flag on the first point after each gap start.
 *
 * Reads [samples] exclusively, so only raw points end up in the track.
 */
object UploadTrack {
    /** Earliest available time for the run: the start time or the first sample, whichever is earlier. */
    fun anchorMs(startedAtMs: Long, samples: List<LocationSample>): Long =
        minOf(startedAtMs, samples.firstOrNull()?.timestampMs ?: startedAtMs)

    /**
     * Keeps t strictly increasing. A sample at the same t replaces the last point only if its
     * accuracy is equal or better. Older samples are dropped.
     */
    fun points(
        samples: List<LocationSample>,
        gaps: List<RunGap>,
        anchorMs: Long,
    ): List<UploadTrackPoint> {
        val accepted = ArrayList<UploadTrackPoint>(samples.size)
        for (sample in samples) {
            val point = UploadTrackPoint(
                t = sample.timestampMs - anchorMs,
                lat = sample.latitude,
                lon = sample.longitude,
                accM = sample.accuracyM,
                speedMps = sample.speedMps,
            )
            val previous = accepted.lastOrNull()
            if (previous == null || point.t > previous.t) {
                accepted.add(point)
            } else if (point.t == previous.t && rank(point.accM) <= rank(previous.accM)) {
                // Two samples at the same elapsed timestamp: keep the most
                // accurate geometry; ties keep the newer position.
                accepted[accepted.lastIndex] = point
            }
        }
        val gapStartIndexes = gaps.mapNotNull { gap ->
            val gapT = gap.fromMs - anchorMs
            // Gap with t 5000 over points 4000 and 6000 flags index 1. No later point (-1) or
            // index 0 flags nothing.
            accepted.indexOfFirst { it.t > gapT }
                .takeIf { it > 0 }
        }.toSet()
        return accepted.mapIndexed { index, point -> point.copy(gap = index in gapStartIndexes) }
    }

    /**
     * A missing accuracy ranks worst, so any reported value wins a tie.
     */
    private fun rank(accuracy: Double?): Double = accuracy ?: Double.POSITIVE_INFINITY
}
