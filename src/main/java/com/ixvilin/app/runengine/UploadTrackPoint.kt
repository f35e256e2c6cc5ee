package com.ixvilin.app.runengine

/** One point of the server upload track. */
data class UploadTrackPoint(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val accM: Double?,
    val speedMps: Double?,
    val gap: Boolean = false,
)
