package com.ixvilin.app.map

/** Latitude-span thresholds that gate what the idle map shows. */
object IdleMapZoomGates {
    /** Basemap span threshold. */
    const val maxLatitudeSpanForBasemap = 0.32
    /** Un-owned blocks span threshold. */
    const val maxLatitudeSpanForUnownedBlocks = 0.011
    /**
     * Lies between the other gates: 0.011 < 0.04 < 0.32.
     */
    const val maxLatitudeSpan = 0.04
}
