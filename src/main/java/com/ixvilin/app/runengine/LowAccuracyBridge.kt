package com.ixvilin.app.runengine

/**
 * Thresholds for bridging a low-accuracy span between two fixes.
 */
object LowAccuracyBridge {
    /** Minimum span duration, in seconds. */
    const val minimumSeconds: Double = 3.0

    /** Minimum span length, in meters. */
    const val minimumMeters: Double = 20.0

    /** Accuracy ceiling, in meters, for the fixes anchoring a span. */
    const val anchorAccuracyCeilingMeters: Double = 100.0
}
