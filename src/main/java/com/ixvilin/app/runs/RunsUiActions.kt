package com.ixvilin.app.runs

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.run.RunUploadOutcome
import com.ixvilin.app.shell.AppGraph

/** Actions the Runs screens start. */
internal object RunsUiActions {
    /**
     * "Upload again": sends [run]'s stored points once more through the uploader, reports the
     * outcome through [setState], then re-reads whether another upload is still offered.
     */
    suspend fun reuploadRun(
        graph: AppGraph,
        run: LocalRun,
        hasSquad: Boolean,
        setReason: (ReuploadReason?) -> Unit,
        setState: (ReuploadState) -> Unit,
    ) {
        setState(ReuploadState.InFlight)
        val outcome = graph.uploader.requestReupload(run.clientRunId)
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
