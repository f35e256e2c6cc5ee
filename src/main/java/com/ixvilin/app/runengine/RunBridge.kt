package com.ixvilin.app.runengine

/**
 * Rules for when a bridge edge may count.
 */
object RunBridge {
    /** At most this many distinct counting bridges per block. */
    const val maxCountingBridgesPerBlock: Int = 1

    /** Bridges at or beyond this length, in meters, do not count. */
    const val countingCeilingMeters: Double = 60.0

    /**
     * Strict: a bridge of exactly 60 m does not count.
     */
    fun counts(lengthMeters: Double): Boolean = lengthMeters < countingCeilingMeters

    /**
     * Inclusive: one distinct bridge is affordable, two are not.
     */
    fun affords(distinctBridges: Int): Boolean = distinctBridges <= maxCountingBridgesPerBlock
}
