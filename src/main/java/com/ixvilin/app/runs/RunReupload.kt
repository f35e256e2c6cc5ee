package com.ixvilin.app.runs

import com.ixvilin.app.data.LocalRun

object RunReupload {

    // Only runs that weren't skipped and still have track points can be
    // uploaded again.
    fun reason(run: LocalRun, hasSquad: Boolean, trackPoints: Int): ReuploadReason? {
        if (run.isSkipped || trackPoints <= 0) return null
        // Checks the locally recorded status, not the server verdict; a failed run qualifies
        // whatever the squad situation.
        if (run.status == "failed") return ReuploadReason.Rejected
        // Validated while the user had no squad, but they have one now.
        if (run.status == "validated" && run.squadId == null && hasSquad) {
            return ReuploadReason.CountedWithoutSquad
        }
        // Pending runs need no re-upload. So do validated runs already tied to a squad, or made by
        // a user who still has none.
        return null
    }

    // Text for the re-upload state row; nothing while idle or in flight.
    fun statusText(
        state: ReuploadState,
    ): String? = when (state) {
        ReuploadState.Idle, ReuploadState.InFlight -> null
        ReuploadState.Accepted ->
            "Uploaded again — the server is validating it. The verdict above updates once it answers."
        is ReuploadState.Deferred ->
            "Couldn't send it right now (${state.reason}). It's queued and goes out on the next launch."
        is ReuploadState.Rejected ->
            "The server refused it again${state.code?.let { " ($it)" }.orEmpty()}."
    }

    const val countedWithoutSquadText =
        "It counted for no squad — you didn't have one yet. Upload it again and it counts for yours."
}
