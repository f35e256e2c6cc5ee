/*
 * Shows one locally stored run in Compose and lets the user re-upload it or share its diagnostics.
 * RunDetailScreen holds two pieces of state that are reset whenever clientRunId changes: the
 * re-upload reason, which an effect recomputes from RunReupload.reason, and the re-upload state,
 * which RunsUiActions.reuploadRun writes back through callbacks on the screen's coroutine scope.
 * Those two values decide whether VerdictCard appears and what its button and status line show.
 * RecoveredCard builds the diagnostics JSON only when tapped and hands the text to the screen,
 * which wraps it in a share intent. Section gives every card the same titled surface.
 */
package com.ixvilin.app.runs

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinRadius
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.shell.AppGraph
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/// One run's detail: the map with the run's territory on it, four stats, a recovered-run card
/// when the run was recovered, the server verdict when there is something to say, then the
/// highlights.
@Composable
fun RunDetailScreen(run: LocalRun, graph: AppGraph, hasSquad: Boolean, onBack: () -> Unit) {
    // Captured during composition so the share callback, which runs later from a click, can start
    // an activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying remember on clientRunId means opening a different run starts from a null reason and
    // Idle state, instead of carrying over the previous run's upload outcome.
    var reason by remember(run.clientRunId) { mutableStateOf<ReuploadReason?>(null) }
    var reupload by remember(run.clientRunId) {
        mutableStateOf<ReuploadState>(ReuploadState.Idle)
    }
    // Reruns whenever local status, server status or squad membership changes, since each can
    // change whether a re-upload is offered; the point count is read inside the effect's
    // coroutine, not during composition.
    LaunchedEffect(run.clientRunId, run.status, run.serverStatus, hasSquad) {
        reason = RunReupload.reason(run, hasSquad, graph.runs.pointCount(run.clientRunId))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { RunTitle(run) },
                navigationIcon = {
                    BackNavigationIcon(onBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = IxvilinTheme.colors.bgBase,
                ),
            )
        },
        containerColor = IxvilinTheme.colors.bgBase,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(IxvilinSpace.md),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.lg),
        ) {
            // Fixed 240 dp height, clipped to the sheet radius so the map's corners match the
            // cards below.
            RunTerritoryMap(
                polyline = run.polyline,
                blocks = run.blockResults,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .clip(RoundedCornerShape(IxvilinRadius.sheet)),
            )
            StatsRow(run)
            // Only recovered runs get this card; its callback receives the diagnostics text and
            // turns it into a plain-text send intent.
            if (run.wasRecovered) {
                RecoveredCard(run) { text ->
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "IXVILIN run diagnostics")
                        putExtra(
                            Intent.EXTRA_TITLE,
                            RunDiagnosticsExport.shareMessage(run.clientRunId),
                        )
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    // Any exception thrown while starting the chooser is discarded, so a failed
                    // launch leaves the screen unchanged.
                    runCatching {
                        context.startActivity(Intent.createChooser(intent, null))
                    }
                }
            }
            // A delegated var cannot be smart-cast, so it is copied into a local that the
            // condition and VerdictCard read consistently.
            val currentReason = reason
            // The card appears only when the server gave detail text, the run can be uploaded
            // again, or an upload from this screen has an outcome to tell (a deferred one leaves the
            // row queued, with neither). Otherwise there is nothing to say.
            if (run.verdict.detailText != null || currentReason != null || reupload != ReuploadState.Idle) {
                VerdictCard(
                    run = run,
                    reason = currentReason,
                    reupload = reupload,
                    onUploadAgain = {
                        scope.launch {
                            // The two callbacks write straight into this screen's state; a later
                            // status change can still make the effect above replace the reason.
                            RunsUiActions.reuploadRun(graph, run, hasSquad, { reason = it }, { reupload = it })
                        }
                    },
                )
            }
            Section("Highlights") {
                HighlightsContent(run)
            }
        }
    }
}

/** Top bar title: the run's time-of-day name. */
@Composable
private fun RunTitle(run: LocalRun) {
    // The title is derived from the run's start time alone.
    Text(RunsList.title(run.startedAtMs), color = IxvilinTheme.colors.textPrimary, style = IxvilinType.displaySection)
}

/** Top bar back button. */
@Composable
private fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { RunDetailBackIcon() }
}

/** One row per block the run touched: looped blocks first, then by heat. */
@Composable
private fun HighlightsContent(run: LocalRun) {
    // Rows appear in the order blockResults already has; nothing is sorted here.
    val results = run.blockResults
    Column(
        modifier = Modifier.padding(IxvilinSpace.sm),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
    ) {
        // With no results the loop below draws nothing, so this line is the whole content.
        if (results.isEmpty()) {
            Text("This run touched no blocks.", color = IxvilinTheme.colors.textSecondary, style = IxvilinType.textFoot)
        }
        for (block in results) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    block.name ?: "Unnamed block",
                    modifier = Modifier.weight(1f),
                    color = IxvilinTheme.colors.textPrimary,
                    style = IxvilinType.textSub,
                )
                // A looped block shows "Looped" in the brand colour in place of its heat;
                // otherwise heat is rounded to the nearest integer, so 42.6 shows "43% heat".
                Text(
                    if (block.isEncircled) "Looped" else "${block.heat.roundToInt()}% heat",
                    color = if (block.isEncircled) IxvilinTheme.colors.brandFill else IxvilinTheme.colors.textSecondary,
                    style = IxvilinType.textFoot,
                )
            }
        }
    }
}

/**
 * Four equal-width stat cells, then an optional paused/moving line underneath.
 */
@Composable
private fun StatsRow(run: LocalRun) {
    // territoryStat returns the shown value, its label and whether to colour it with the brand
    // fill.
    val (territoryValue, territoryLabel, territoryAccented) =
        RunsList.territoryStat(run.blocksTouched, run.encircled.size)
    Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
            StatCell(
                value = territoryValue,
                label = territoryLabel,
                color = if (territoryAccented) IxvilinTheme.colors.brandFill else IxvilinTheme.colors.textPrimary,
            )
            // The unit moves into the label, so " km" is stripped from the value; if the suffix is
            // absent the string is left as it is.
            StatCell(
                value = RunsList.kilometers(run.distanceM).removeSuffix(" km"),
                label = "km",
                color = IxvilinTheme.colors.textPrimary,
            )
            // Time shows gross duration, while pace below uses net (moving) seconds, so pauses do
            // not slow the pace.
            StatCell(RunsList.duration(run.durationGrossS), "time", IxvilinTheme.colors.textPrimary)
            StatCell(
                RunsList.pace(run.distanceM, run.durations.netSeconds),
                "/km",
                IxvilinTheme.colors.textPrimary,
            )
        }
        // Shown only when at least one second was paused, for example "2:00 paused · 30:00 moving"
        // in RunsList.duration's format.
        if (run.durations.pausedSeconds >= 1) {
            Text(
                text =
                    "${RunsList.duration(run.durations.pausedSeconds)} paused · " +
                        "${RunsList.duration(run.durations.netSeconds)} moving",
                modifier = Modifier.fillMaxWidth(),
                color = IxvilinTheme.colors.textSecondary,
                textAlign = TextAlign.Center,
                style = IxvilinType.textFoot,
            )
        }
    }
}

/**
 * As a RowScope extension each cell can take weight(1f), so the four cells split the row width
 * evenly; labels are uppercased.
 */
@Composable
private fun RowScope.StatCell(value: String, label: String, color: Color) {
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = value, color = color, style = IxvilinType.metricLarge)
        Text(
            text = label.uppercase(),
            color = IxvilinTheme.colors.textSecondary,
            style = IxvilinType.labelMicro,
        )
    }
}

/**
 * Lays out the badge, a detail line, an optional squad note, the re-upload button and a status
 * line; the button and the squad note disappear once the state becomes Accepted.
 */
@Composable
private fun VerdictCard(
    run: LocalRun,
    reason: ReuploadReason?,
    reupload: ReuploadState,
    onUploadAgain: () -> Unit,
) {
    Section("Server verdict") {
        Column(
            modifier = Modifier.padding(IxvilinSpace.sm),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
        ) {
            VerdictBadge(run.verdict)
            // Server detail wins; without it, a non-null reason yields a generic refusal line, and
            // with neither no detail is shown.
            val detail =
                run.verdict.detailText ?: if (reason != null) {
                    "The upload was refused before validation."
                } else {
                    null
                }
            if (detail != null) {
                Text(
                    text = detail,
                    color = IxvilinTheme.colors.textSecondary,
                    style = IxvilinType.textFoot,
                )
            }
            // Only the CountedWithoutSquad reason gets this explanation.
            if (reason == ReuploadReason.CountedWithoutSquad && reupload !is ReuploadState.Accepted) {
                Text(
                    text =
                        "It counted for no squad — you didn't have one yet. Upload it " +
                            "again and it counts for yours.",
                    color = IxvilinTheme.colors.textSecondary,
                    style = IxvilinType.textFoot,
                )
            }
            // The button stays visible through InFlight and Rejected but is disabled while in
            // flight, so a second tap cannot start another upload.
            if (reason != null && reupload !is ReuploadState.Accepted) {
                Button(
                    onClick = onUploadAgain,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = IxvilinMetrics.minTouchTarget),
                    enabled = reupload !is ReuploadState.InFlight,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = IxvilinTheme.colors.brandFill,
                        contentColor = IxvilinTheme.colors.brandInk,
                    ),
                ) {
                    // In flight, a small spinner in the ink colour sits beside "Uploading"; every
                    // other state shows "Upload again".
                    when (reupload) {
                        ReuploadState.InFlight -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = IxvilinTheme.colors.brandInk,
                                strokeWidth = 2.dp,
                            )
                            Text("Uploading", modifier = Modifier.padding(start = IxvilinSpace.xs))
                        }
                        else -> Text("Upload again")
                    }
                }
            }
            // statusText returns null for states with nothing to report, and then no line is
            // drawn; Rejected is coloured as danger, Accepted with the brand fill, the rest as
            // secondary text.
            val statusText = RunReupload.statusText(reupload)
            if (statusText != null) {
                Text(
                    text = statusText,
                    color =
                        when (reupload) {
                            is ReuploadState.Rejected -> IxvilinTheme.colors.statusDanger
                            ReuploadState.Accepted -> IxvilinTheme.colors.brandFill
                            else -> IxvilinTheme.colors.textSecondary
                        },
                    style = IxvilinType.textFoot,
                )
            }
        }
    }
}

/**
 * Explains the recovery, adds the last-seen summary and Android's reason when present, and offers
 * a diagnostics share.
 */
@Composable
private fun RecoveredCard(run: LocalRun, onShare: (String) -> Unit) {
    Section("Recovered run") {
        Column(
            modifier = Modifier.padding(IxvilinSpace.sm),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
        ) {
            Text(
                text =
                    "Android stopped this run while it was recording. What reached the " +
                        "phone's storage was saved and uploaded.",
                color = IxvilinTheme.colors.textSecondary,
                style = IxvilinType.textFoot,
            )
            // The summary's first character is uppercased and a full stop appended, so it reads as
            // its own sentence.
            run.telemetry.summary?.let { summary ->
                val lastSeen = summary.lastSeenText().replaceFirstChar { it.uppercase() }
                Text(
                    text = "$lastSeen.",
                    color = IxvilinTheme.colors.textSecondary,
                    style = IxvilinType.textFoot,
                )
            }
            // The reason string is shown verbatim after a fixed prefix.
            run.recoveryReason?.let { reason ->
                Text(
                    text = "Android reported: $reason",
                    color = IxvilinTheme.colors.textTertiary,
                    style = IxvilinType.labelMicro,
                )
            }
            // The JSON is built on click with the current time, so exportedAtMs records when the
            // user shared, not when the card was drawn.
            OutlinedButton(
                onClick = {
                    onShare(
                        RunDiagnosticsExport.json(
                            run = run,
                            environment = RunDetailCopy.environment(),
                            exportedAtMs = System.currentTimeMillis(),
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = IxvilinMetrics.minTouchTarget),
            ) {
                Text("Share diagnostics")
            }
        }
    }
}

/**
 * Shared frame: an uppercased heading above a full-width surface whose corner radius reuses the sm
 * spacing value.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
        Text(
            text = title.uppercase(),
            color = IxvilinTheme.colors.textPrimary,
            style = IxvilinType.displaySection,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(IxvilinTheme.colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm)),
        ) {
            content()
        }
    }
}
