package com.ixvilin.app.run

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.data.RunDao
import com.ixvilin.app.data.toSample
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.IxvilinError
import com.ixvilin.app.net.isRetryLater
import com.ixvilin.app.net.dto.RunTelemetry
import com.ixvilin.app.net.dto.RunUploadRequest
import com.ixvilin.app.net.dto.TrackPoint
import com.ixvilin.app.runengine.LocationSample
import com.ixvilin.app.runengine.UploadTrack
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Turns persisted run rows into upload calls and records the server's answer on the local row.
 *
 * - A `duplicate_run` answer carrying its `run_id` is how a lost response is recovered, so it is
 *   recorded as an accepted upload, never as an error.
 * - A re-upload is a full resend under a fresh wire id, only after [requestReupload].
 *
 * A deferral here means "try again later", never "drop the row".
 */
class RunUploader(
  private val api: IxvilinApi,
  private val dao: RunDao,
  private val clientAppVersion: String,
  /** The signed-in user's uid; each pass only uploads that user's pending rows. */
  private val ownerUid: () -> String?,
) {
  // The uploader's own suppression of the additive payload keys once the server has refused them.
  private var additiveKeys: Boolean = true

  /**
   * Uploads one stored run by its `client_run_id` and updates the local row. Returns how the
   * attempt went; "try again later" outcomes leave the row untouched for the next pass.
   */
  suspend fun upload(clientRunId: String): RunUploadOutcome {
    // With no row there is nothing to update, so this defers instead of rejecting.
    val run = dao.run(clientRunId) ?: return RunUploadOutcome.Deferred("no stored run")
    // A run marked as junk (too short or too brief) stays on the phone and is never sent.
    if (run.isSkipped) return RunUploadOutcome.Deferred("run skipped: ${run.skipReason}")
    val points = dao.points(clientRunId)
    val samples = points.map { it.toSample() }
    val request = body(run, samples, clientAppVersion, additiveKeys)
    return send(run, request)
  }

  /**
   * One pass over the signed-in user's outbox: every pending upload, then every pending
   * revision that is not already among them, each uploaded once.
   */
  suspend fun uploadPending(): List<RunUploadOutcome> {
    // The uid is read once, so both queries in this pass use the same owner.
    val owner = ownerUid()
    val initial = dao.pendingUploads(owner)
    val initialIds = initial.mapTo(HashSet()) { it.clientRunId }
    // A run that is pending both as an upload and as a revision is sent only once in a pass.
    val revisions = dao.pendingRevisions(owner).filter { it.clientRunId !in initialIds }
    return (initial + revisions).map { upload(it.clientRunId) }
  }

  /**
   * Whether [clientRunId] may be re-uploaded: a failed run, or a validated run not yet
   * attached to a squad, that is not skipped and still has stored points.
   */
  suspend fun canReupload(clientRunId: String): Boolean {
    val run = dao.run(clientRunId) ?: return false
    val reupload = run.status == "failed" ||
      (run.status == "validated" && run.squadId == null)
    // A re-upload resends only stored points, so a run with none is refused.
    return reupload && !run.isSkipped && dao.pointCount(clientRunId) > 0
  }

  /**
   * The explicit re-upload entry point: for a re-uploadable run, optionally attach [squadId],
   * clear the previous server answer, mint a fresh wire id and send the stored points again.
   * Anything not re-uploadable is [RunUploadOutcome.Deferred] and the row is left untouched.
   */
  suspend fun requestReupload(clientRunId: String, squadId: String? = null): RunUploadOutcome {
    val run = dao.run(clientRunId) ?: return RunUploadOutcome.Deferred("not re-uploadable")
    // The row fetched above is the one copied, and the squad argument is applied only after this
    // check, so a validated run must still be unattached when asked.
    if (!canReupload(clientRunId)) return RunUploadOutcome.Deferred("not re-uploadable")
    // The id is written to the row before upload() runs, because upload() re-reads the row and
    // builds the body from it.
    val fresh = UUID.randomUUID().toString()
    dao.updateRun(
      run.copy(
        squadId = squadId ?: run.squadId,
        status = "uploading",
        serverRunId = null,
        serverStatus = null,
        rejectionReason = null,
        replacementClientRunId = fresh,
      ),
    )
    // This re-reads the row just written, so the body carries the new wire id and squad.
    return upload(clientRunId)
  }

  private suspend fun send(run: LocalRun, body: RunUploadRequest): RunUploadOutcome { return try {
    val response = api.uploadRun(body)
    accept(run, response.runId, response.status)
  } catch (cause: Exception) {
    // When the server refused a body carrying the additive keys, the same body goes out once
    // more without them, and later bodies omit them too.
    if (body.carriesAdditiveKeys && refusedTheBody(cause)) {
      // Nothing here sets this back to true, so the suppression lasts as long as this uploader
      // instance.
      additiveKeys = false
      // The flag flips before the resend, so every later body() call from upload() also leaves the
      // additive keys out.
      return send(run, body.withoutAdditiveKeys())
    }
    val outcome = classify(cause)
    // A duplicate_run acceptance passes a null status, so accept() keeps any server status already
    // on the row.
    when (outcome) {
      is RunUploadOutcome.Accepted -> accept(run, outcome.serverRunId, null)
      is RunUploadOutcome.Rejected ->
        if (run.revisionPendingSinceMs != null) {
          // A rejected revision keeps the run's status; only the pending revision is cleared.
          dao.updateRun(run.copy(revisionPendingSinceMs = null))
        } else {
          // A failed status makes the run re-uploadable again through canReupload(), as long as it
          // is not skipped and still has points.
          dao.updateRun(run.copy(status = "failed"))
        }
      // Deferred: leave the row untouched; the outbox retries it.
      is RunUploadOutcome.Deferred -> Unit
    }
    outcome
  } }

  /**
   * Applies an acceptance to the local row: an in-flight run moves to `uploading`, the server
   * run id is recorded and any pending revision is cleared.
   */
  private suspend fun accept(run: LocalRun, serverRunId: String, status: String?): RunUploadOutcome {
    // A server status already recorded on the row is never overwritten.
    val recorded = run.serverStatus ?: status
    // Only inflight changes; every other status is kept as it was.
    val resumed = if (run.status == "inflight") "uploading" else run.status
    dao.updateRun(
      run.copy(status = resumed, serverRunId = serverRunId, serverStatus = recorded, revisionPendingSinceMs = null),
    )
    return RunUploadOutcome.Accepted(serverRunId)
  }

  companion object {
    /** The auth-gated deferral reason. */
    const val exchangeRequired = "auth exchange required"

    /**
     * Builds the wire request from a persisted [run] plus [samples]: anchor, gap marks,
     * durations, closed-loop flag, the wire `client_run_id` and, when [additiveKeys] allows,
     * the recovery flag and telemetry summary.
     */
    fun body(
      run: LocalRun,
      samples: List<LocationSample>,
      appVersion: String,
      additiveKeys: Boolean,
    ): RunUploadRequest {
      // The same anchor sets the request start and is passed to the point builder.
      val anchor = UploadTrack.anchorMs(run.startedAtMs, samples)
      // `recovered` ships only on a genuinely recovered run, and only while the additive keys are allowed.
      val uploadsRecovered = additiveKeys && run.wasRecovered
      // Durations ship only for a run that carries gaps.
      val durations = if (additiveKeys && run.gaps.isNotEmpty()) run.durations else null
      return RunUploadRequest(
        run.wireClientRunId.lowercase(Locale.ROOT),
        Instant.ofEpochMilli(anchor),
        // The end falls back to the last fix, then to the start.
        Instant.ofEpochMilli(run.endedAtMs ?: samples.lastOrNull()?.timestampMs ?: run.startedAtMs),
        UploadTrack.points(samples, run.gaps, anchor).map { point ->
          TrackPoint(
            point.t,
            point.lat,
            point.lon,
            null,
            point.accM,
            point.speedMps,
            // Only gap points are marked; the mark is omitted otherwise.
            if (point.gap) true else null,
          )
        },
        run.closedLoop,
        appVersion,
        null,
        durations?.grossSeconds?.roundToInt(),
        durations?.netSeconds?.roundToInt(),
        if (uploadsRecovered) true else null,
        if (uploadsRecovered) run.recoveryReason else null,
        if (additiveKeys) run.telemetry.summary?.let {
          RunTelemetry(
            it.peakFootprintMb,
            it.lastFootprintMb,
            it.sampleCount,
            Instant.ofEpochMilli(it.lastSampleAtMs),
          )
        } else null,
      )
    }

    fun classify(error: Throwable): RunUploadOutcome {
      // duplicate_run is checked before the auth, retry-later and squad rules, so it wins whatever
      // its status or code.
      val typed = (error as? IxvilinError)?.typed
      // 409 duplicate_run: the original upload is recovered by its `run_id`.
      if (typed is IxvilinError.DuplicateRun) {
        // An empty `run_id` must never become a success; hold the row instead.
        return if (typed.runId.isEmpty()) {
          RunUploadOutcome.Deferred("duplicate without run_id")
        } else {
          RunUploadOutcome.Accepted(typed.runId)
        }
      }
      // Anything that is not a IxvilinError, such as a transport failure, is deferred rather than
      // rejected.
      val wire = error as? IxvilinError
        ?: return RunUploadOutcome.Deferred(error.toString())
      // Auth-gated: defer, rows intact.
      if (wire.code == "auth.exchange_required") {
        return RunUploadOutcome.Deferred(exchangeRequired)
      }
      if (wire.isRetryLater()) {
        // With httpStatus 503 and no code this reads "503  — retry later", with two spaces.
        return RunUploadOutcome.Deferred("${wire.httpStatus} ${wire.code ?: ""} \u2014 retry later")
      }
      // A squad-related 400 defers for a repair-then-upload.
      if (wire.httpStatus == 400 && isSquadRequired(wire.code)) {
        return RunUploadOutcome.Deferred("server wants a squad")
      }
      // Any other wire error is a permanent rejection of this body.
      return RunUploadOutcome.Rejected(wire.code)
    }

    /**
     * "run.squad_missing" matches, but "squad.missing" does not because it lacks the "run."
     * prefix.
     */
    private fun isSquadRequired(code: String?): Boolean =
      code != null && code.startsWith("run.") && code.contains("squad")

    /**
     * Whether the server refused this body in a way that dropping the additive keys may fix:
     * a 5xx, or a `request.invalid`.
     */
    private fun refusedTheBody(error: Throwable): Boolean {
      val wire = error as? IxvilinError ?: return false
      return wire.httpStatus >= 500 || wire.code == "request.invalid"
    }
  }
}
