@file:JvmName("RunServerVerdictKt")

package com.ixvilin.app.runs

import com.ixvilin.app.data.LocalRun

// A skipped run was never sent to the server, so it has no server verdict.
val LocalRun.verdict: RunServerVerdict
    get() = if (isSkipped) RunServerVerdict.NotUploaded else RunServerVerdict.of(
        rawStatus = serverStatus,
        contributes = countsForTerritory == true,
        rejectionReason = rejectionReason,
    )
