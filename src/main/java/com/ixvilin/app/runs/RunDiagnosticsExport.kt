/*
 * Builds the diagnostics a user can share for a run. json flattens a LocalRun and the device
 * Environment into a map with snake_case keys, turning epoch-millisecond times into ISO-8601 text.
 * It then writes the map as indented JSON through one shared Moshi map adapter.
 */
package com.ixvilin.app.runs

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.data.RunJson
import com.squareup.moshi.Types
import java.time.Instant

/** The diagnostics a user can share for a recovered run. */
object RunDiagnosticsExport {
    /** Where the export was made. */
    data class Environment(
        val appVersion: String,
        val osVersion: String,
        val deviceModel: String,
    )

    /**
     * Keys keep mapOf's insertion order, so the export lists fields in the order written in json.
     * Null values drop out because Moshi's writer skips nulls by default, and indent gives
     * two-space pretty printing.
     */
    private val adapter = RunJson.moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
    ).indent("  ")

    /** Title of the share sheet. */
    fun shareMessage(clientRunId: String): String = "IXVILIN run diagnostics · $clientRunId"

    /** The run's state, its recovery record and [environment], as JSON; absent values are left out. */
    fun json(run: LocalRun, environment: Environment, exportedAtMs: Long): String = adapter.toJson(
        mapOf(
            "client_run_id" to run.clientRunId,
            "wire_client_run_id" to run.wireClientRunId,
            "server_run_id" to run.serverRunId,
            "status" to run.status,
            "server_status" to run.serverStatus,
            "rejection_reason" to run.rejectionReason,
            "skip_reason" to run.skipReason,
            "started_at" to iso(run.startedAtMs),
            "ended_at" to run.endedAtMs?.let(::iso),
            "distance_m" to run.distanceM,
            "duration_gross_s" to run.durationGrossS,
            "duration_net_s" to run.durationNetS,
            "recovered_at" to run.recoveredAtMs?.let(::iso),
            "recovery_reason" to run.recoveryReason,
            "telemetry" to run.telemetry.summary?.lastSeenText(),
            "app_version" to environment.appVersion,
            "os_version" to environment.osVersion,
            "device_model" to environment.deviceModel,
            "exported_at" to iso(exportedAtMs),
        ),
    )

    /**
     * Instant.toString gives ISO-8601 in UTC with a trailing Z, so exported times read the same
     * whatever the device's time zone.
     */
    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
}
