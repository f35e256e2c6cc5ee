/*
 * Converts stored track points to engine location samples and back, field for field.
 */
@file:JvmName("IxvilinDatabaseKt")

package com.ixvilin.app.data

import com.ixvilin.app.runengine.LocationSample

fun LocalTrackPoint.toSample() = LocationSample(lat, lon, timestampMs, accuracyM, speedMps)

/**
 * The id is left at its default 0, so inserting this point makes Room assign a fresh key.
 */
fun LocationSample.toPoint(runId: String) = LocalTrackPoint(
    runId = runId,
    timestampMs = timestampMs,
    lat = latitude,
    lon = longitude,
    accuracyM = accuracyM,
    speedMps = speedMps,
)
