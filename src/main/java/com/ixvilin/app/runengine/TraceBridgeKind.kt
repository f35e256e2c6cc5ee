package com.ixvilin.app.runengine

/** A fill that spans time the phone could NOT see — never contiguous-GPS. */
enum class TraceBridgeKind(val countsAgainstNetTime: Boolean) {
    /**
     * Only weakSignal has countsAgainstNetTime false, so it alone is drawn solid by default.
     */
    weakSignal(countsAgainstNetTime = false),
    pause(countsAgainstNetTime = true),
    resume(countsAgainstNetTime = true),
    ;

    /** Whether the connector renders this bridge dashed by default. */
    val isDashedByDefault: Boolean get() = countsAgainstNetTime
}
