/*
 * Shows the runners the user has blocked, read from a ModerationStore, and lets each one be
 * unblocked. Two store flows, the blocked list and the flag saying whether a block refresh was
 * attempted, are collected as state, and BlockedRunnersRules.phase turns the list size and that
 * flag into a loading, empty or list view. Each unblock runs moderation.unblock in a coroutine
 * tied to this composition. The local unblockingId allows one unblock at a time, and error holds
 * the last failure message. Rows are never removed here; a row goes away only when the store's
 * blocked flow emits a list without it.
 */
package com.ixvilin.app.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.ixvilin.app.designsystem.IxvilinEmptyState
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.moderation.ModerationStore

import kotlinx.coroutines.launch

/** Blocked Runners: lists the runners the user has blocked and lets them be unblocked.
 *  The block list is refreshed once on first open unless a refresh was already attempted. */
@Composable
fun BlockedRunnersScreen(moderation: ModerationStore, onBack: () -> Unit) {
    val c = IxvilinTheme.colors
    val scope = rememberCoroutineScope()
    val blocked by moderation.blocked.collectAsState()
    val attempted by moderation.blocksRefreshAttempted.collectAsState()
    // Holds the userId of the unblock in flight, or null when none is running. It survives
    // recomposition but is reset when the screen leaves the composition.
    var unblockingId by remember { mutableStateOf<String?>(null) }
    // Holds the last unblock failure message. It is cleared at the start of each new unblock
    // attempt.
    var error by remember { mutableStateOf<String?>(null) }

    // Refresh the block list on first open unless a refresh was already attempted.
    LaunchedEffect(Unit) { if (!attempted) moderation.refreshBlocks() }

    Scaffold(
        containerColor = c.bgBase,
        topBar = {
            TopAppBar(
                title = { Text("Blocked Runners", style = IxvilinType.textSubEmphasis) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.textPrimary) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bgBase),
            )
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        // Only the list count and the attempted flag decide the view. Which state shows the
        // spinner or the empty message is set in BlockedRunnersRules, not in this when.
        when (BlockedRunnersRules.phase(blocked.size, attempted)) {
            BlockedRunnersPhase.Loading -> Column(modifier, Arrangement.Center, Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = c.brandFill)
                Text("Checking your block list…", style = IxvilinType.textFoot, color = c.textSecondary, modifier = Modifier.padding(top = IxvilinSpace.sm))
            }
            BlockedRunnersPhase.Empty -> Column(modifier, Arrangement.Center, Alignment.CenterHorizontally) {
                IxvilinEmptyState("No blocked runners.", "Anyone you block shows up here.")
            }
            BlockedRunnersPhase.List -> LazyColumn(
                modifier = modifier,
                contentPadding = PaddingValues(IxvilinSpace.md),
            ) {
                // Keying rows by userId keeps each row tied to its runner when the list changes.
                // Compose lazy lists require unique keys, so two entries with the same userId
                // would fail here.
                items(blocked, key = { it.userId }) { user ->
                    Row(Modifier.fillMaxWidth().padding(vertical = IxvilinSpace.xs), verticalAlignment = Alignment.CenterVertically) {
                        // The weight gives the text column the width left after the button. Long
                        // nicknames are cut with an ellipsis instead of pushing the button off
                        // screen.
                        Column(Modifier.weight(1f)) {
                            Text(user.nickname, style = IxvilinType.textSubEmphasis, color = c.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(BlockedRunnersRules.blockedLine(user.blockedAt), style = IxvilinType.labelMicro, color = c.textSecondary)
                        }
                        // The padding applies to both sides, so the gap is twice IxvilinSpace.xs.
                        Spacer(Modifier.padding(horizontal = IxvilinSpace.xs))
                        // The early return ignores taps on every row while any unblock runs. Only
                        // the row being unblocked is shown disabled, so the other buttons look
                        // active but do nothing until it finishes.
                        OutlinedButton(
                            onClick = {
                                if (unblockingId != null) return@OutlinedButton
                                unblockingId = user.userId
                                error = null
                                scope.launch {
                                    // runCatching swallows the exception, so unblockingId is
                                    // cleared after both success and failure. That lets the user
                                    // retry after an error.
                                    runCatching { moderation.unblock(user.userId) }
                                        .onFailure { error = BlockedRunnersRules.unblockFailed(user.nickname) }
                                    unblockingId = null
                                }
                            },
                            enabled = unblockingId != user.userId,
                        ) { Text("Unblock") }
                    }
                }
                // The message is added as the last item of the list. It appears only in the List
                // phase, so it is not shown if the list has become empty.
                error?.let { msg -> item { Text(msg, style = IxvilinType.textFoot, color = c.statusDanger, modifier = Modifier.padding(top = IxvilinSpace.sm)) } }
            }
        }
    }
}
