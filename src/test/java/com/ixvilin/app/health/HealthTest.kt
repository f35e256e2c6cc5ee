/*
 * Tests IxvilinHealth and HealthOfferCard against a Robolectric activity and the Health Connect
 * client installed for tests. The first test follows the offer card from its question through the
 * permission request to the answer written in the offer ledger. The second test grants permissions
 * step by step and checks that reading heart rate and writing a workout each happen only when
 * their permissions are held.
 */
package com.ixvilin.app.health

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.ixvilin.app.run.OfferLedger
import com.ixvilin.app.run.PermissionOfferStatus
import com.ixvilin.stub.health.ShadowHealthConnectClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class HealthTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy, so it is built from the activity only after the rule has launched it.
     */
    private val health by lazy { IxvilinHealth(rule.activity) }

    @Test
    fun offerCardAsksForHealthConnectAndHidesOnceAnswered() {
        rule.setContent { HealthOfferCard(health) }
        // The card appears once the status and the offer ledger have been read.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Want heart rate on your next run?")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Turn on Health Connect").performClick()
        // The click's permission request is read back from the activity, so its code and
        // permissions can be answered below.
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Compared as a set, so the order of the requested permissions does not matter.
        assertEquals(HealthRules.all, request.requestedPermissions.toSet())
        // The grants are made before the result is delivered, so any status check inside the
        // callback sees them.
        shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        // A fresh IntArray holds only zeros, and zero is PackageManager.PERMISSION_GRANTED.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3))
        rule.waitForIdle()
        rule.onNodeWithText("Want heart rate on your next run?").assertDoesNotExist()
        // The answer is written to the offer ledger in the background.
        rule.waitUntil(5_000) { runBlocking { OfferLedger(rule.activity).isHealthResolved() } }
        runBlocking { assertEquals(PermissionOfferStatus.Authorized, health.status()) }
    }

    @Test
    fun heartRateIsReadOnlyWithPermissionAndTheWorkoutIsWrittenOnlyWithBoth() = runBlocking {
        val now = Instant.now()
        val watch = Metadata.activelyRecorded(Device(type = Device.TYPE_WATCH))
        fun sample(secondsAgo: Long, bpm: Long) = HeartRateRecord.Sample(now.minusSeconds(secondsAgo), bpm)
        // Checked before any grant, so the starting status is set apart from the status after
        // permissions.
        assertEquals(PermissionOfferStatus.NotDetermined, health.status())
        ShadowHealthConnectClient.client.insertRecords(
            listOf(HeartRateRecord(now.minusSeconds(30), ZoneOffset.UTC, now, ZoneOffset.UTC, listOf(sample(30, 120), sample(2, 151), sample(10, 140)), watch)),
        )
        // Heart-rate read and exercise write are granted, but not distance.
        shadowOf(rule.activity.application).grantPermissions(HealthRules.readHeartRate, HealthRules.writeExercise)
        assertEquals(151, health.heartRate().first())
        // Without the distance permission nothing is written; with it, a running session and its distance.
        val end = now.toEpochMilli()
        // 1,800,000 ms is a 30-minute run of 5,000 m, refused here because distance may not be
        // written yet.
        health.writeWorkout(end - 1_800_000, end, 5_000.0)
        assertTrue(sessions().isEmpty())
        shadowOf(rule.activity.application).grantPermissions(HealthRules.writeDistance)
        // Even with every permission granted, a zero distance writes no session.
        health.writeWorkout(end - 1_800_000, end, 0.0)
        assertTrue(sessions().isEmpty())
        health.writeWorkout(end - 1_800_000, end, 5_000.0)
        // Only this third call writes, and single() also proves that the earlier calls left no
        // session.
        assertEquals(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, sessions().single().exerciseType)
        val distance = ShadowHealthConnectClient.client.readRecords(ReadRecordsRequest(DistanceRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records
        // The distance is stored in its own record, compared here in metres to within a
        // millimetre.
        assertEquals(5_000.0, distance.single().distance.inMeters, 0.001)
    }

    private suspend fun sessions() =
        ShadowHealthConnectClient.client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records
}
