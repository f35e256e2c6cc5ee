package com.ixvilin.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One recorded GPS sample of a run.
 */
@Entity(
    tableName = "local_points",
)
/**
 * No foreign key links runId to a run, so points must be deleted explicitly.
 */
data class LocalTrackPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val runId: String,
    val timestampMs: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Double?,
    val speedMps: Double?,
)
