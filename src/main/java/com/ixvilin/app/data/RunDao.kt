package com.ixvilin.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RunDao : RunStore {
    @Query("SELECT * FROM local_runs WHERE clientRunId = :id")
    override suspend fun run(id: String): LocalRun?

    /** Insert, replacing any existing row with the same id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    override suspend fun insertRun(run: LocalRun)

    /**
     * Changes only an existing row with the same primary key; an unknown id changes nothing.
     */
    @Update
    override suspend fun updateRun(run: LocalRun)

    /** Live single run. */
    @Query("SELECT * FROM local_runs WHERE clientRunId = :id LIMIT 1")
    fun observeRun(id: String): Flow<LocalRun?>

    /** Looks up a run by its server-side id. */
    @Query("SELECT * FROM local_runs WHERE serverRunId = :serverRunId LIMIT 1")
    suspend fun runByServerId(serverRunId: String): LocalRun?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    override suspend fun insertPoints(points: List<LocalTrackPoint>)

    @Query("SELECT COUNT(*) FROM local_points WHERE runId = :runId")
    suspend fun pointCount(runId: String): Int

    @Query("SELECT * FROM local_points WHERE runId = :runId ORDER BY timestampMs")
    suspend fun points(runId: String): List<LocalTrackPoint>

    @Query("DELETE FROM local_points WHERE runId = :runId")
    suspend fun deletePoints(runId: String)

    @Query("DELETE FROM local_runs WHERE clientRunId = :id")
    suspend fun deleteRun(id: String)

    @Transaction
    suspend fun discard(id: String) {
        // Deleting the run does not remove its points, so both deletes run in one transaction and
        // succeed or fail together.
        deletePoints(id)
        deleteRun(id)
    }

    /** Deletes the track points of every run owned by the given user. */
    @Query("DELETE FROM local_points WHERE runId IN " +
        "(SELECT clientRunId FROM local_runs WHERE ownerUid = :uid)")
    suspend fun deletePointsOwnedBy(uid: String)

    @Query("DELETE FROM local_runs WHERE ownerUid = :uid")
    suspend fun deleteRunsOwnedBy(uid: String)

    @Transaction
    suspend fun purgeOwner(uid: String) {
        // Points must go first: their subquery finds runs by owner and returns nothing once those
        // runs are deleted.
        deletePointsOwnedBy(uid)
        deleteRunsOwnedBy(uid)
    }

    /** The history list—newest first, owner-scoped. Emits on every write. */
    @Query("SELECT * FROM local_runs WHERE ownerUid = :ownerUid ORDER BY startedAtMs DESC")
    fun history(ownerUid: String?): Flow<List<LocalRun>>

    @Query("SELECT * FROM local_runs WHERE status = :status AND ownerUid = :ownerUid ORDER BY startedAtMs DESC")
    suspend fun withStatus(status: String, ownerUid: String?): List<LocalRun>

    /** The owner's runs that are neither pending nor active. */
    @Query(
        "SELECT * FROM local_runs WHERE ownerUid = :ownerUid AND status != 'pending' AND status != 'active' " +
            "AND status != 'inflight'",
    )
    /**
     * No ORDER BY, so the row order is unspecified.
     */
    suspend fun recentlyEnded(ownerUid: String?): List<LocalRun>

    @Query(
        "SELECT * FROM local_runs WHERE ownerUid = :ownerUid AND status IN ('uploading', 'validated') " +
            "AND serverRunId IS NOT NULL AND telemetryJson IS NOT NULL ORDER BY startedAtMs ASC",
    )
    /**
     * Oldest first, and only uploading or validated runs that already have a server id and stored
     * telemetry.
     */
    suspend fun pendingRevisions(ownerUid: String?): List<LocalRun>

    /** Runs waiting for upload, including ones still marked as uploading. */
    @Query("SELECT * FROM local_runs WHERE status IN ('pending', 'uploading') AND ownerUid = :ownerUid ORDER BY startedAtMs ASC")
    suspend fun pendingUploads(ownerUid: String?): List<LocalRun>
}
