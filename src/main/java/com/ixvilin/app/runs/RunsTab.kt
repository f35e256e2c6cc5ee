/*
 * Renders the runs tab, which shows either the signed-in user's run history or the detail of one
 * selected run. RunsTab watches the history flow for the current uid, holds the selected run as a
 * saved id and looks that id up in the latest list. The list screen keeps two effects running: a
 * loop that checks the resumable run store for a run to offer, and a poll of server verdicts while
 * any verdict is pending. Pull-to-refresh calls the same refresh function that the poll uses. Row
 * composables build their text from RunsList helpers, and VerdictBadge maps a verdict to an icon
 * and a colour.
 */
package com.ixvilin.app.runs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.run.LocationProvider
import com.ixvilin.app.run.ResumableRun
import com.ixvilin.app.run.ResumableRunStore
import com.ixvilin.app.shell.AppGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate

/** Shows the run history list, or the detail of the selected run. */
@Composable
fun RunsTab(graph: AppGraph, isActive: Boolean, onContinueRun: (() -> Unit)? = null) {
    val uid = graph.auth.uid
    // The flow is remembered per uid, so a change of user builds a new history flow; until it
    // first emits, the list is empty.
    val runs by remember(uid) { graph.runs.history(uid) }.collectAsState(initial = emptyList<LocalRun>())
    // Only the id is kept, and it survives recreation; the run itself is looked up again from the
    // current history on every recomposition.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // If the id is not in the history, for example right after a restore before the flow has
    // emitted, selected is null and the list is shown; selectedId stays set, so the detail appears
    // once the run turns up.
    val selected = selectedId?.let { id -> runs.firstOrNull { it.clientRunId == id } }
    val latest = runs

    if (selected != null) {
        // Back closes the detail and returns to the list.
        BackHandler { selectedId = null }
        RunDetailScreen(run = selected, graph = graph, hasSquad = isActive, onBack = { selectedId = null })
        // Returning early keeps the list screen out of composition, which cancels its resume check
        // loop and verdict polling while the detail is open.
        return
    }

    // The store is rebuilt when uid changes; its lambda hands over the uid captured for that
    // store.
    val store = remember(uid) { ResumableRunStore(graph.runs) { uid } }
    val runSync = graph.runSync
    // refreshVerdicts is passed as a suspend function reference, and the list uses it both for
    // pull-to-refresh and for background polling.
    RunsListScreen(
        runs = latest,
        store = store,
        location = graph.location,
        refresh = runSync::refreshVerdicts,
        onContinueRun = onContinueRun,
        onOpen = { selectedId = it.clientRunId },
    )
}

@Composable
private fun RunsListScreen(
    runs: List<LocalRun>,
    store: ResumableRunStore,
    location: LocationProvider,
    refresh: suspend () -> Unit,
    onContinueRun: (() -> Unit)?,
    onOpen: (LocalRun) -> Unit,
) {
    val c = IxvilinTheme.colors
    val scope = rememberCoroutineScope()
    // The filter is saveable and survives recreation, while refreshing and the resume offer use
    // plain remember and start over as false and null.
    var filter by rememberSaveable { mutableStateOf(RunsFilter.All) }
    var refreshing by remember { mutableStateOf(false) }
    var continuable by remember { mutableStateOf<ResumableRun?>(null) }
    // Read on each recomposition and passed to every row to build its subtitle relative to today.
    val today = LocalDate.now()

    // Rechecks periodically for a run that can be resumed, only while resuming is offered.
    LaunchedEffect(onContinueRun != null) {
        if (onContinueRun == null) return@LaunchedEffect
        // The loop ends only when the effect is cancelled, either because the key flips or because
        // the screen leaves composition; the first check runs at once and later checks follow
        // every CONTINUE_RECHECK_MS.
        while (true) {
            // Any failure clears the offer to null instead of ending the loop, so the next pass
            // can bring it back. The run is offered only near where the runner stopped.
            continuable = runCatching {
                // The position may be null; it is passed on as is for isOffered to judge.
                val runnerAt = location.lastKnownPosition()?.coordinate
                // The clock is read on every pass, so an offer can lapse between checks even when
                // the stored run is unchanged.
                store.resumableRun()?.takeIf { it.isOffered(System.currentTimeMillis(), runnerAt) }
            }.getOrNull()
            delay(CONTINUE_RECHECK_MS)
        }
    }

    val hasPending = RunsList.hasPendingVerdicts(runs)
    // Polls server verdicts only while some are still pending.
    LaunchedEffect(hasPending) {
        // While hasPending stays true, the effect does not restart after pollVerdicts returns;
        // once it turns false, the key change cancels a poll that is still running.
        if (hasPending) RunsList.pollVerdicts(refresh)
    }

    Scaffold(
        containerColor = c.bgBase,
        topBar = {
            TopAppBar(
                title = { RunsListTitle(c = c, runs = runs) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bgBase),
            )
        },
    ) { inner ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // Set inside the coroutine, so the indicator appears only once the launched
                    // work starts.
                    refreshing = true
                    try {
                        refresh()
                    } finally {
                        // Runs on success, on an exception and on cancellation, so the spinner
                        // never stays stuck on.
                        refreshing = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
        ) {
            // Copied into a local val so the null check below can smart-cast; a delegated var
            // cannot be smart-cast.
            val resumable = continuable
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The resume row needs both a callback to act on and a run that is currently
                // offered.
                if (onContinueRun != null && resumable != null) {
                    // The fixed keys keep the resume and filter items stable while the run rows
                    // change.
                    item(key = "continue") {
                        Box(modifier = Modifier.padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm)) {
                            ContinueRunRow(run = resumable, onClick = onContinueRun)
                        }
                    }
                }
                item(key = "filter") {
                    RunsFilterRow(selected = filter, onSelect = { filter = it })
                }
                // The filter is applied again on every recomposition; keying by clientRunId keeps
                // each row's item identity when the filter or the list changes.
                items(runs.filter { filter.matches(it) }, key = { it.clientRunId }) { run ->
                    RunRow(run = run, today = today, onOpen = { onOpen(run) })
                }
            }
        }
    }
}

/** Tappable row offering to resume a partial or interrupted run. */
@Composable
internal fun ContinueRunRow(run: ResumableRun, onClick: () -> Unit) {
    val c = IxvilinTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.bgSurface, RoundedCornerShape(IxvilinSpace.sm))
            .clickable(onClick = onClick)
            .padding(IxvilinSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = Tincture.Ember.onDarkMap,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(IxvilinSpace.hair)) {
            Text(
                text = if (run.wasInterrupted) "Your run was interrupted" else "Continue your run",
                color = c.textPrimary,
                style = IxvilinType.textSubEmphasis,
            )
            Text(
                text = RunsList.continueFoot(run.endedAtMs, System.currentTimeMillis()),
                color = c.textSecondary,
                style = IxvilinType.textFoot,
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = c.textTertiary,
        )
    }
}

@Composable
internal fun RunRow(run: LocalRun, today: LocalDate, onOpen: () -> Unit) {
    val c = IxvilinTheme.colors
    // The helper returns a pair; when the second label is null, the row shows only the first
    // label, without the separator or the brand-coloured part.
    val (blocksLabel, loopedLabel) = RunsList.territoryLine(run.blocksTouched, run.encircled.size)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Brand-coloured square holding the run glyph.
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(c.brandFill, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = RunGlyph.run,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(IxvilinSpace.hair)) {
            Text(
                text = RunsList.title(run.startedAtMs),
                color = c.textPrimary,
                style = IxvilinType.textSubEmphasis,
            )
            Text(
                text = RunsList.rowSubtitle(run, today),
                color = c.textSecondary,
                style = IxvilinType.labelMicro,
            )
            // Shows nothing when the verdict has no badge text.
            VerdictBadge(run.verdict)
        }
        Spacer(Modifier.size(IxvilinSpace.xs))
        // Territory summary; the second part, when present, is shown in the brand colour.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The end alignment affects only this Text's own width, because the surrounding Row
            // sizes it to its content.
            Text(
                text = blocksLabel,
                color = c.textSecondary,
                style = IxvilinType.textSubEmphasis,
                textAlign = TextAlign.End,
            )
            if (loopedLabel != null) {
                Text(
                    text = " · ",
                    color = c.textTertiary,
                    style = IxvilinType.textSubEmphasis,
                )
                Text(
                    text = loopedLabel,
                    color = c.brandFill,
                    style = IxvilinType.textSubEmphasis,
                )
            }
        }
    }
}

@Composable
fun VerdictBadge(verdict: RunServerVerdict) {
    // Verdicts without badge text draw nothing at all, so rows for them show no badge.
    val text = verdict.badgeText ?: return
    val c = IxvilinTheme.colors
    val icon: ImageVector
    val fill: Color
    // Validated runs that contribute get a check in the brand colour, Validated runs that don't
    // contribute get an info icon in the secondary colour, and Rejected runs get a warning in the
    // danger colour; any other verdict falls to the refresh icon in the tertiary colour.
    when (verdict) {
        is RunServerVerdict.Validated -> if (verdict.contributes) {
            icon = Icons.Filled.CheckCircle; fill = c.brandFill
        } else {
            icon = Icons.Filled.Info; fill = c.textSecondary
        }
        is RunServerVerdict.Rejected -> { icon = Icons.Filled.Warning; fill = c.statusDanger }
        else -> { icon = Icons.Filled.Refresh; fill = c.textTertiary }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(10.dp), tint = fill)
        Text(
            text = text.uppercase(),
            color = fill,
            style = IxvilinType.labelMicro,
        )
    }
}

/** Top bar title: the screen name over the run count and all-time distance. */
@Composable
private fun RunsListTitle(c: IxvilinColors, runs: List<LocalRun>) {
    Column {
        Text("Runs", color = c.textPrimary, style = IxvilinType.displaySection)
        Text(RunsList.subtitle(runs), color = c.textSecondary, style = IxvilinType.textFoot)
    }
}

/** One chip per [RunsFilter]; the [selected] one is checked. */
@Composable
internal fun RunsFilterRow(selected: RunsFilter, onSelect: (RunsFilter) -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
    ) {
        // Chips follow the enum's declaration order, and onSelect is called even when the chip is
        // already selected.
        RunsFilter.entries.forEach { f ->
            FilterChip(
                selected = f == selected,
                onClick = { onSelect(f) },
                label = { Text(f.displayName, style = IxvilinType.textFoot) },
            )
        }
    }
}

/**
 * Thirty seconds between resume checks, counted from the end of one check to the start of the
 * next.
 */
private const val CONTINUE_RECHECK_MS = 30_000L
