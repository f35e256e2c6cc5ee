/*
 * Builds the runs list screen body from a list of runs, a shared filter state and an optional
 * resumable run. The filter in `filter` is applied through `RunsList.visible` on every
 * composition, so the visible rows always follow the current filter value. The filter row writes
 * its choice back into that same state, which recomposes this function and recomputes the rows.
 * The empty message gets the unfiltered list so it can tell "no runs at all" apart from "none
 * match".
 */
package com.ixvilin.app.runs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.run.ResumableRun

import java.time.LocalDate

/**
 * The list body: a resume card when a run is in flight, the filter row, then either the empty state or the
 * filtered runs in one surface card.
 */
@Composable
internal fun BoxScope.RunsListContent(
    runs: List<LocalRun>,
    onContinueRun: () -> Unit,
    filter: MutableState<RunsFilter>,
    colors: IxvilinColors,
    today: LocalDate,
    onOpen: (LocalRun) -> Unit,
    continuable: MutableState<ResumableRun?>,
) {
    // Runs that pass the current filter.
    val visible = RunsList.visible(runs, filter.value)

    // Each item uses a fixed string key, and the keys are all distinct, as lazy lists require.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(IxvilinSpace.md),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
    ) {
        // A run in flight gets a resume card above the filter.
        continuable.value?.let { run ->
            item(key = "continue") { ContinueRunRow(run, onContinueRun) }
        }
        // Writing `filter.value` here changes state read above, so Compose recomposes and
        // `visible` is recomputed with the new filter.
        item(key = "filter") { RunsFilterRow(filter.value) { filter.value = it } }
        // The check is on the filtered list, so a non-empty `runs` with a filter matching nothing
        // still shows the empty message.
        if (visible.isEmpty()) {
            // The unfiltered `runs` is passed so the message can choose between its two wordings.
            item(key = "empty") { EmptyRunsMessage(runs) }
        } else {
            // All rows sit in one lazy item, so they compose together inside a single rounded
            // background card rather than one by one.
            item(key = "rows") {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm)),
                ) {
                    // With three visible runs, `lastIndex` is 2, so dividers follow rows 0 and 1:
                    // two dividers in all.
                    visible.forEachIndexed { i, run ->
                        RunRow(run, today) { onOpen(run) }
                        // Dividers go between rows only.
                        if (i < visible.lastIndex) {
                            // The 66.dp start padding keeps each divider from reaching the card's
                            // left edge.
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 66.dp),
                                thickness = IxvilinMetrics.hairlineWidth,
                                color = colors.lineHairline,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Shown when no run passes the filter: no runs at all, or none of this kind. */
@Composable
private fun EmptyRunsMessage(runs: List<LocalRun>) {
    val c = IxvilinTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = IxvilinSpace.lg),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
    ) {
        // An empty `runs` gives "No runs yet"; runs that exist but are all filtered out give "No
        // runs here".
        Text(
            if (runs.isEmpty()) "No runs yet" else "No runs here",
            color = c.textPrimary,
            style = IxvilinType.textSubEmphasis,
        )
        Text(
            if (runs.isEmpty()) "Your runs show up here once you've run one." else "Pick another filter to see your other runs.",
            color = c.textSecondary,
            style = IxvilinType.textFoot,
        )
    }
}
