package com.ixvilin.app.run

/** Whether the fused provider should wait for an accurate fix before delivering updates. */
enum class LocationAccuracyMode(
    internal val waitForAccurate: Boolean,
) {
    WarmUp(waitForAccurate = true),
    /**
     * Run does not hold updates back waiting for an accurate fix.
     */
    Run(waitForAccurate = false),
}
