/*
 * Connects a run to Health Connect: it reports permission status, streams the latest heart rate
 * while a run is active, and saves a finished run as an exercise session plus a distance record.
 * Every entry point first gets a client through the `client` getter and returns nothing or empty
 * when there isn't one. Permission checks go through granted(), and HealthRules makes the
 * decisions. Health Connect failures are caught with runCatching and never rethrown.
 */
package com.ixvilin.app.health

import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Length
import com.ixvilin.app.run.PermissionOfferStatus
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Граница Health Connect. Провалы глотаются — health не должен ронять забег.
 */
class IxvilinHealth(private val context: Context) {

    /**
     * The client is looked up again on every access, with no caching; it is null when the SDK is
     * unavailable or the lookup throws.
     */
    private val client: HealthConnectClient?
        get() = runCatching {
            if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE)
                HealthConnectClient.getOrCreate(context)
            else null
        }.getOrNull()

    suspend fun status(): PermissionOfferStatus =
        HealthRules.status(client != null, granted())

    suspend fun granted(): Set<String> {
        val c = client ?: return emptySet()
        // A failing permission query counts as nothing granted, so status and the read and write
        // gates all see an empty set.
        return runCatching { c.permissionController.getGrantedPermissions() }
            .getOrDefault(emptySet())
    }

    /** Поток текущего BPM (опрос ~5с). Пусто без разрешения. */
    fun heartRate(): Flow<Int> = flow {
        // The client and permission checks run only once, when collection starts; a permission
        // revoked later is not rechecked here.
        val c = client ?: return@flow
        if (!HealthRules.canReadHeartRate(granted())) return@flow
        // The loop runs until the collector cancels; delay is where cancellation takes effect, and
        // a null read simply skips that tick.
        while (true) {
            latestBpm(c)?.let { emit(it) }
            delay(HealthRules.heartRatePollMs)
        }
    }

    private suspend fun latestBpm(c: HealthConnectClient): Int? {
        return runCatching {
            val since = Instant.ofEpochMilli(System.currentTimeMillis() - HealthRules.heartRateWindowMs)
            val req = ReadRecordsRequest(
                HeartRateRecord::class,
                TimeRangeFilter.after(since),
            )
            val recs = c.readRecords(req).records
            // Picks the newest sample across all records in the window, not the newest record; no
            // samples gives null.
            recs.flatMap { it.samples }.maxByOrNull { it.time }?.beatsPerMinute?.toInt()
        }.getOrNull()
    }

    /** Пишет забег в день пользователя. Гейты дистанции/разрешения — в [HealthRules]. */
    suspend fun writeWorkout(startMs: Long, endMs: Long, distanceMeters: Double) {
        val c = client ?: return
        // Run-data gates come before the permission query, so a rejected run never queries
        // permissions.
        if (!HealthRules.shouldWrite(startMs, endMs, distanceMeters)) return
        if (!HealthRules.canWriteWorkout(granted())) return
        val start = Instant.ofEpochMilli(startMs)
        val end = Instant.ofEpochMilli(endMs)
        // Start and end each use the offset in effect at their own instant, so a DST change
        // mid-run shows in the end's local time.
        val offset = ZoneId.systemDefault().rules.getOffset(start)
        val endOffset = ZoneId.systemDefault().rules.getOffset(end)
        // The session and distance records share one metadata instance.
        val md = Metadata.activelyRecorded(Device(type = Device.TYPE_PHONE))
        // Both records go in a single insert call; any exception is dropped.
        runCatching {
            c.insertRecords(
                listOf(
                    ExerciseSessionRecord(
                        startTime = start, startZoneOffset = offset,
                        endTime = end, endZoneOffset = endOffset,
                        metadata = md,
                        exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
                        title = "IXVILIN Run",
                    ),
                    DistanceRecord(
                        startTime = start, startZoneOffset = offset,
                        endTime = end, endZoneOffset = endOffset,
                        distance = Length.meters(distanceMeters),
                        metadata = md,
                    ),
                ),
            )
        }
        // провал записи глотается
    }

    /**
     * Exposes the Health Connect settings action as an Intent; this needs no client or permission
     * check.
     */
    companion object {
        /** Intent в настройки Health Connect. */
        fun settingsIntent(): Intent = Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS")
    }
}
