package com.ixvilin.app.runs

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.run.RunUploadOutcome
import com.ixvilin.app.shell.AppGraph

/** Actions the Runs screens start. */
internal object RunsUiActions {
    /**
     * "Upload again": sends [run]'s stored points once more through the uploader (under the
     * runner's squad when [hasSquad] and the run has none), reports the outcome through
     * [setState], then re-reads whether another upload is still offered.
     */
    suspend fun reuploadRun(
        graph: AppGraph,
        run: LocalRun,
        hasSquad: Boolean,
        setReason: (ReuploadReason?) -> Unit,
        setState: (ReuploadState) -> Unit,
    ) {
        setState(ReuploadState.InFlight)
        // A run that counted for no squad is attached to the runner's squad now, as the card promises.
        val squadId = if (hasSquad && run.squadId == null) runCatching { graph.api.me().squad?.id }.getOrNull() else null
        val outcome = graph.uploader.requestReupload(run.clientRunId, squadId)
        setState(
            when (outcome) {
                is RunUploadOutcome.Accepted -> ReuploadState.Accepted
                is RunUploadOutcome.Rejected -> ReuploadState.Rejected(outcome.code)
                is RunUploadOutcome.Deferred -> ReuploadState.Deferred(outcome.reason)
            },
        )
        val stored = graph.runs.run(run.clientRunId) ?: run
        setReason(RunReupload.reason(stored, hasSquad, graph.runs.pointCount(run.clientRunId)))
    }
}
