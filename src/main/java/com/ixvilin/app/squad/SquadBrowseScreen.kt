/*
 * Shows a city-scoped squad search where typing in the field reruns a suspend `search` after a
 * debounce, and the result is shown as a loading line, an error with retry, an empty message or a
 * list of rows. `query` and `refreshTick` are the keys of one `LaunchedEffect`, which writes the
 * shared `browse` state that the body renders. Each row shows a crest, an optional tag, the name,
 * a counts subtitle, an optional timer, and either a report menu or a chevron. One
 * `ModerationFlow` is shared by every row and by `ModerationHost`, so a report started in a row is
 * handled by the host.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.ReportMenuItems
import com.ixvilin.app.designsystem.ReportTarget
import com.ixvilin.app.designsystem.SquadCrestView
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinMoreButton
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.moderation.ModerationHost
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.dto.Squad
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun SquadBrowseScreen(
    cityId: String?,
    pendingFor: (String) -> Boolean,
    store: ModerationStore?,
    search: suspend (cityId: String?, query: String) -> List<Squad>,
    onOpen: (Squad) -> Unit,
    onBack: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    // Remembered once per screen and passed to every row and to `ModerationHost`, so all report
    // actions go through the same flow instance.
    val flow = remember { ModerationFlow() }

    // City-scoped server search, debounced while typing.
    var query by remember { mutableStateOf("") }
    // Starts as Loading so the first frame shows the loading line before the effect has run its
    // first search.
    var browse by remember {
        mutableStateOf<BrowseState>(BrowseState.Loading)
    }
    // Only the retry button changes this, by incrementing it. Because it is an effect key, bumping
    // it reruns the search for the unchanged query.
    var refreshTick by remember { mutableStateOf(0) }
    // Compose cancels the running effect whenever `query` or `refreshTick` changes, and that
    // cancellation is what makes the delay a debounce. If "a" then "ab" are typed within
    // `debounceMs`, the "a" run is cancelled while still waiting, and only "ab" is searched.
    LaunchedEffect(query, refreshTick) {
        browse = BrowseState.Loading
        // An empty query skips the wait, so the first load and clearing the field search at once
        // with an empty query.
        if (query.isNotEmpty()) delay(SquadBrowseRules.debounceMs) // debounce while typing
        // `runCatching` also catches `CancellationException`, so it is rethrown here; otherwise a
        // run cancelled by a newer keystroke would overwrite `browse` with Failed. The error
        // detail falls back to the exception's simple class name, or an empty string when that is
        // null.
        browse = runCatching { search(cityId, query) }.fold(
            onSuccess = { BrowseState.Loaded(it, query) },
            onFailure = { e ->
                if (e is CancellationException) throw e
                BrowseState.Failed(e.message ?: e::class.simpleName.orEmpty())
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(SquadCopy.BROWSE_TITLE, style = IxvilinType.textBodyEmphasis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = SquadCopy.BROWSE_BACK_CD,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bgBase),
            )
        },
        containerColor = colors.bgBase,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(SquadCopy.BROWSE_SEARCH_HINT, style = IxvilinType.textBody) },
                leadingIcon = {
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colors.textSecondary,
                    )
                },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
            )
            // Binding to `state` lets the branches use the smart-cast fields `detail`, `squads`
            // and `query`.
            when (val state = browse) {
                is BrowseState.Failed -> BrowseStatus(
                    text = state.detail,
                    isError = true,
                    onRetry = { refreshTick++ },
                    modifier = Modifier.fillMaxSize(),
                )
                BrowseState.Loading -> BrowseStatus(
                    text = SquadCopy.BROWSE_LOADING,
                    modifier = Modifier.fillMaxSize(),
                )
                is BrowseState.Loaded -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    when {
                        // `Loaded` keeps the query it answered. An empty list for an empty query
                        // means the city has no squads at all, while an empty list for a typed
                        // query shows a no-match message naming that query.
                        state.squads.isEmpty() && state.query.isEmpty() ->
                            item { BrowseStatus(text = SquadCopy.BROWSE_EMPTY, modifier = Modifier) }
                        state.squads.isEmpty() ->
                            item {
                                BrowseStatus(
                                    text = SquadCopy.browseNoMatch(state.query),
                                    modifier = Modifier,
                                )
                            }
                        else -> items(state.squads, key = { it.id }) { squad ->
                            SquadDirectoryRow(
                                squad = squad,
                                showTimer = pendingFor(squad.id),
                                moderation = store,
                                flow = flow,
                                onOpen = { onOpen(squad) },
                            )
                        }
                    }
                }
            }
        }
    }

    // Placed after the `Scaffold` and given the same flow and store that the rows use for their
    // report actions.
    ModerationHost(flow, store)
}

@Composable
fun SquadDirectoryRow(
    squad: Squad,
    showTimer: Boolean,
    moderation: ModerationStore?,
    flow: ModerationFlow,
    onOpen: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    // The same target is used both to look up the earlier report time and to start a new report
    // from the menu.
    val target = ReportTarget.Squad(squad.id, squad.name)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SquadCrestView(squad.displayCrest, crestSize = IxvilinMetrics.crestMapSize)
        // `weight(1f)` gives the text column only the width left after the crest and the trailing
        // timer, button or chevron, so a long name ellipsizes instead of pushing them off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs), verticalAlignment = Alignment.CenterVertically) {
                // The tag chip is drawn only when the squad has a tag; otherwise the name starts
                // the line.
                squad.tag?.let {
                    Text(
                        text = it,
                        style = IxvilinType.labelMicro,
                        color = colors.textSecondary,
                        modifier = Modifier
                            .background(colors.bgRaised, CircleShape)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
                Text(
                    squad.name,
                    style = IxvilinType.textSubEmphasis,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                SquadCopy.directorySubtitle(squad.memberCount, squad.bastionCount),
                style = IxvilinType.labelMicro,
                color = colors.textSecondary,
            )
        }
        // `showTimer` comes from the screen's `pendingFor(squad.id)`, checked each time the row
        // composes.
        if (showTimer) {
            Text("⏱", style = IxvilinType.textFoot, color = colors.textTertiary)
        }
        // With a moderation store the row ends in a more-button holding the report menu items;
        // without one it ends in a plain chevron and offers no reporting.
        if (moderation != null) {
            // The menu receives `dismiss` from the button and passes it on as `onDismiss`.
            // `onReport` is remembered with `flow` and `target` as keys.
            IxvilinMoreButton { dismiss ->
                ReportMenuItems(
                    target,
                    moderation.reportedAt(target),
                    onReport = remember(flow, target) { { flow.report(target) } },
                    onDismiss = dismiss,
                )
            }
        } else {
            Chevron()
        }
    }
}

/** A centred status line for the browse list; an error adds "Try again" when [onRetry] is given. */
@Composable
internal fun BrowseStatus(
    text: String,
    isError: Boolean = false,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier,
) {
    val colors = IxvilinTheme.colors
    // The caller's modifier comes first, so on the screen-level states `fillMaxSize` together with
    // the centred `spacedBy` puts the text in the middle of the area. List items pass a bare
    // `Modifier`, so their height wraps the content.
    Column(
        modifier = modifier.fillMaxWidth().padding(IxvilinSpace.lg),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text,
            style = IxvilinType.textSub,
            color = if (isError) colors.statusDanger else colors.textSecondary,
            textAlign = TextAlign.Center,
        )
        // The button appears only when a callback is given. On this screen only the Failed state
        // passes one, so loading and empty messages never show "Try again".
        onRetry?.let {
            TextButton(onClick = it) {
                Text("Try again", style = IxvilinType.textSubEmphasis, color = colors.textPrimary)
            }
        }
    }
}
