package com.ixvilin.app.runengine

/**
 * Gross and net duration of a run, in seconds.
 */
data class RunDurations(
    val grossSeconds: Double,
    val netSeconds: Double,
) {
    /** Never negative. */
    val pausedSeconds: Double get() = (grossSeconds - netSeconds).coerceAtLeast(0.0)

    companion object {
        fun clamped(grossSeconds: Double, netSeconds: Double): RunDurations {
            // Net is held within zero and gross, so pausedSeconds never exceeds gross.
            val gross = maxOf(0.0, grossSeconds)
            return RunDurations(
                grossSeconds = gross,
                netSeconds = maxOf(0.0, minOf(netSeconds, gross)),
            )
        }

        /**
         * Gross is the span from [startedAtMs] to [endedAtMs]. Net subtracts the
         * gaps whose [RunGap.countsAgainstNetTime] is set, plus a gap still open
         * since [openGapSinceMs], charged up to [endedAtMs].
         */
        fun between(
            startedAtMs: Long,
            endedAtMs: Long,
            gaps: List<RunGap>,
            openGapSinceMs: Long? = null,
        ): RunDurations {
            val grossSeconds = (endedAtMs - startedAtMs).coerceAtLeast(0L) / 1000.0
            // Example: gross 600 s, closed gaps of 90 s and an open gap of 30 s give 120 s deducted
            // and a net of 480 s.
            val deductedSeconds = gaps
                .filter { it.countsAgainstNetTime }
                .sumOf { it.seconds }
                .let { closed ->
                    if (openGapSinceMs == null) {
                        closed
                    } else {
                        // An open gap starting after endedAtMs adds nothing.
                        closed + (endedAtMs - openGapSinceMs).coerceAtLeast(0L) / 1000.0
                    }
                }
            // Gaps totalling more than gross, for instance when they overlap, clamp the net to
            // zero.
            return clamped(grossSeconds, grossSeconds - deductedSeconds)
        }

        fun unbroken(seconds: Double): RunDurations = clamped(seconds, seconds)
    }
}
