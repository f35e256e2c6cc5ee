/*
 * Pure helpers that map the three health permission strings to an offer status and gate heart-rate
 * reads and workout writes.
 */
package com.ixvilin.app.health

import com.ixvilin.app.run.PermissionOfferStatus

object HealthRules {
    const val readHeartRate = "android.permission.health.READ_HEART_RATE"
    const val writeExercise = "android.permission.health.WRITE_EXERCISE"
    const val writeDistance = "android.permission.health.WRITE_DISTANCE"
    val all = setOf(readHeartRate, writeExercise, writeDistance)
    const val heartRateWindowMs = 60_000L
    const val heartRatePollMs = 5_000L

    /**
     * An unavailable SDK wins over any grants; Authorized needs all three, so a partial or empty
     * set yields NotDetermined.
     */
    fun status(sdkAvailable: Boolean, granted: Set<String>): PermissionOfferStatus =
        if (!sdkAvailable) PermissionOfferStatus.Unavailable
        else if (granted.containsAll(all)) PermissionOfferStatus.Authorized
        else PermissionOfferStatus.NotDetermined

    fun canReadHeartRate(granted: Set<String>) = readHeartRate in granted
    fun canWriteWorkout(granted: Set<String>) = writeExercise in granted && writeDistance in granted
    /**
     * Rejects reversed or zero-length intervals and zero distance, e.g. start 1000, end 1000
     * returns false.
     */
    fun shouldWrite(startMs: Long, endMs: Long, distanceMeters: Double) = endMs > startMs && distanceMeters > 0.0
}
