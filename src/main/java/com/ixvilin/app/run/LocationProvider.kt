package com.ixvilin.app.run

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.ixvilin.app.runengine.LocationSample
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Thin fused-provider adapter. Everything past this boundary works on the
 * canonical [LocationSample] value type.
 *
 * Each [samples] subscription builds its own request from its mode.
 */
class LocationProvider(
    context: Context,
    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context),
) {
    fun samples(mode: LocationAccuracyMode): Flow<LocationSample> = callbackFlow {
        // The desired and fastest intervals are both intervalMs, and the distance filter is zero,
        // so updates keep coming while standing still.
        val request =
            LocationRequest
                .Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
                .setMinUpdateIntervalMillis(intervalMs)
                .setMinUpdateDistanceMeters(0f)
                .setWaitForAccurateLocation(mode.waitForAccurate)
                .build()

        val callback =
            object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    for (location in result.locations) {
                        // trySend never blocks the main-looper callback. A fix it cannot deliver
                        // is dropped, as are fixes that toSample rejects.
                        location.toSample()?.let { trySend(it) }
                    }
                }
            }
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        // Keeps the flow open until the collector cancels, then unregisters the callback so
        // updates stop.
        awaitClose { client.removeLocationUpdates(callback) }
    }

    /**
     * Last-known fix, or null if none is available or the lookup fails.
     * It may be stale; [isFresh] tells whether it is recent enough.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun lastKnownPosition(): LocationSample? =
        runCatching { client.lastLocation.await()?.toSample() }.getOrNull()

    /**
     * isFresh example: a fix 30,000 ms old is fresh and one 30,001 ms old is not. Timestamps in
     * the future count as fresh.
     */
    companion object {
        const val intervalMs: Long = 1_000

        /** Fixes older than this are not considered fresh. */
        const val maxFixAgeSeconds: Double = 30.0

        /** Whether [sample] is no older than [maxFixAgeSeconds] at [nowMs]. */
        fun isFresh(
            sample: LocationSample,
            nowMs: Long = System.currentTimeMillis(),
        ): Boolean = (nowMs - sample.timestampMs) / 1000.0 <= maxFixAgeSeconds
    }
}

/** Translate the platform type into the canonical contract; drop unusable fixes. */
internal fun Location.toSample(): LocationSample? {
    val accuracy = if (hasAccuracy()) accuracy.toDouble() else null
    // A missing accuracy stays null and the fix is kept. Only a negative reported accuracy drops
    // it.
    if (accuracy != null && accuracy < 0) return null
    return LocationSample(
        latitude = latitude,
        longitude = longitude,
        timestampMs = time,
        accuracyM = accuracy,
        speedMps = if (hasSpeed()) speed.toDouble() else null,
    )
}
