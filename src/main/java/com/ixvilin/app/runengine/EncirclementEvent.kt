/*
 * Reports one encircled block, the closing sample's time and loop samples.
 */
package com.ixvilin.app.runengine

data class EncirclementEvent(val blockId: String, val firedAtMs: Long, val loopPolygon: List<LocationSample>)
