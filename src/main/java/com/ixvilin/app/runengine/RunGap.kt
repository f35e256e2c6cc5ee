package com.ixvilin.app.runengine

/**
 * A gap in a trace, of a given [TraceBridgeKind], from [fromMs] to [toMs].
 */
data class RunGap(
    val kind: TraceBridgeKind,
    val fromMs: Long,
    val toMs: Long,
) {
    /**
     * Reversed endpoints give zero. For example, 1,500 ms gives 1.5 s.
     */
    val seconds: Double get() = (toMs - fromMs).coerceAtLeast(0L) / 1000.0

    /** Taken from the gap's [kind]. */
    val countsAgainstNetTime: Boolean get() = kind.countsAgainstNetTime
}
