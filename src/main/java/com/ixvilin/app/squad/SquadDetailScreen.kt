/*
 * Shows one squad's detail page: a top bar with its tag and name, an identity header with city
 * rank, stat tiles, a roster preview and a join card. Squad, stats and roster come from
 * SquadStore.State maps keyed by squadId, and the screen recomposes as the caller's refresh fills
 * them. Join wording comes from SquadDetailRules.action, and JoinActionCard renders it. One
 * remembered ModerationFlow is shared by the top-bar "⋯" button, which starts it, and
 * ModerationHost, which draws the moderation UI from it.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.OwnSquadTheme
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.designsystem.ReportTarget
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.moderation.ModerationHost
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.dto.Squad
import com.ixvilin.app.net.dto.SquadStats
import kotlinx.coroutines.launch

/**
 * The caller owns the data and the network work: onRefresh reports success as a Boolean, and
 * onRequestToJoin signals failure by throwing, with the exception's message shown in the join
 * card. A null moderation store means nothing counts as blocked and ModerationHost gets null.
 */
@Composable
fun SquadDetailScreen(
    squadId: String,
    state: SquadStore.State,
    moderation: ModerationStore?,
    onRefresh: suspend () -> Boolean,
    onRequestToJoin: suspend () -> Unit,
    onBack: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val scope = rememberCoroutineScope()
    // The flow is created once and kept across recompositions, so a moderation sheet opened from
    // "⋯" stays open while the store state changes underneath it.
    val flow = remember(::ModerationFlow)
    // Both flags are local UI state and are not stored in SquadStore: failed selects the error
    // view, and error holds the last join failure text for the card.
    var failed by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // This is read on every recomposition, so a squad that arrives in the store after the refresh
    // replaces the loading view without extra signalling.
    val squad = state.squadsById[squadId]

    // Best-effort refresh; if it fails AND we have nothing, show an honest error.
    LaunchedEffect(squadId) {
        val ok = onRefresh()
        if (!ok && squad == null) failed = true
    }

    Scaffold(
        containerColor = colors.bgBase,
        topBar = {
            TopAppBar(
                title = {
                    if (squad != null) {
                        // The tint is the nearest Tincture to the squad's hex colour, falling back
                        // to Argent when no colour is set. The trailing true is passed
                        // positionally to AvatarChip.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AvatarChip(
                                squad.tag ?: squad.name.take(1),
                                OwnSquadTheme(squad.colorHex?.let(Tincture::nearest) ?: Tincture.Argent),
                                true,
                            )
                            Spacer(Modifier.width(IxvilinSpace.sm))
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(squad.name, style = IxvilinType.displaySection)
                                squad.tag?.let { Text("[$it]", style = IxvilinType.labelMicro, color = IxvilinTheme.colors.textSecondary) }
                            }
                        }
                    } else {
                        Text("Squad", style = IxvilinType.displaySection)
                    }
                },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text("‹ Back", color = IxvilinTheme.colors.brandText, style = IxvilinType.textEmphasis)
                    }
                },
                actions = {
                    if (squad != null && state.squad?.id != squadId) {
                        TextButton(onClick = {
                            flow.report(ReportTarget.Squad(squad.id, squad.name))
                        }) {
                            Text("⋯", color = IxvilinTheme.colors.textSecondary, style = IxvilinType.displayTitle)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bgBase),
            )
        },
    ) { inset ->
        val modifier = Modifier
            .fillMaxSize()
            .padding(inset)

        // Branch order matters: failure is checked before loading. A squad that is missing and has
        // not failed shows the spinner text.
        when {
            squad == null && failed -> SquadFailure(
                title = "Couldn't reach this squad",
                body = "The server didn't answer who they are. Nothing is lost — try again.",
                detail = null,
                onRetry = {
                    failed = false
                    scope.launch { failed = !onRefresh() }
                },
            )
            squad == null -> SquadLoading("Finding the squad…", modifier)
            else -> Column(
                modifier = modifier
                    .verticalScroll(rememberScrollState())
                    .padding(IxvilinSpace.md),
                verticalArrangement = Arrangement.spacedBy(IxvilinSpace.lg),
            ) {
                // Identity header + rank.
                val tincture = squad.colorHex?.let(Tincture::nearest) ?: Tincture.Argent
                val theme = OwnSquadTheme(tincture)
                SquadIdentityHeader(squad, theme)
                // The rank line appears only when stats for this squad exist and carry a non-null
                // cityRank, for example 3 gives "#3 in the city".
                state.statsById[squadId]?.cityRank?.let { rank ->
                    Text(
                        "#$rank in the city",
                        color = colors.textSecondary,
                        style = IxvilinType.textFoot,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                }

                // Simple stats.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Stats from statsById take priority over the count embedded in the squad;
                    // when both are null the tile shows a dash.
                    StatTile("Blocks held", state.statsById[squadId]?.bastionCount?.toString() ?: squad.bastionCount?.toString() ?: "—")
                    // Formatting and fallbacks for members and founding date live in
                    // SquadDetailRules, so this screen only places the tiles.
                    StatTile("Members", SquadDetailRules.membersValue(squad.memberCount, squad.memberCap))
                    StatTile("Founded", SquadDetailRules.foundedValue(squad.createdAt))
                }

                // Roster preview.
                RosterPreview(state.rostersById[squadId], theme, moderation)

                // Join action.
                val action = SquadDetailRules.action(
                    squad = squad,
                    mySquadId = state.squad?.id,
                    mySquad = state.squad,
                    hasPending = state.hasPendingRequest(squadId),
                    isSending = state.sendingRequestFor == squadId,
                )
                // The old error is cleared before each attempt, so a stale message never sits
                // beside a new request. A thrown exception without a message falls back to a
                // generic line.
                JoinActionCard(action, error) {
                    error = null
                    scope.launch {
                        runCatching { onRequestToJoin() }
                            .onFailure { error = it.message ?: "Something went wrong." }
                    }
                }
            }
        }
    }

    // Placed after the Scaffold so the moderation UI composes on top of the page content.
    ModerationHost(flow, moderation)
}

/**
 * A null roster means it has not loaded yet and shows loading text. An empty list is a real server
 * answer and gets its own message.
 */
@Composable
private fun RosterPreview(
    roster: List<SquadStore.Member>?,
    theme: OwnSquadTheme,
    moderation: ModerationStore?,
) {
    val colors = IxvilinTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
        Text("Roster", style = IxvilinType.displaySection, color = colors.textPrimary)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm)),
        ) {
            val members = roster
            when {
                members == null -> Text("Loading the roster…", style = IxvilinType.textFoot, color = colors.textSecondary, modifier = Modifier.padding(14.dp))
                members.isEmpty() -> Text("The server listed no members.", style = IxvilinType.textFoot, color = colors.textSecondary, modifier = Modifier.padding(14.dp))
                else -> {
                    // First five members only.
                    members.take(SquadDetailRules.rosterPreviewCount).forEachIndexed { i, m ->
                        val blocked = moderation?.isBlocked(m.userId) == true
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
                        ) {
                            AvatarChip(if (blocked) "–" else m.initial, theme)
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    if (blocked) "Blocked runner" else m.nickname,
                                    style = IxvilinType.textSubEmphasis,
                                    color = colors.textPrimary,
                                )
                                Text(
                                    if (m.isCaptain) "Captain" else "Member",
                                    style = IxvilinType.labelMicro,
                                    color = colors.textSecondary,
                                )
                            }
                        }
                        if (i < minOf(members.size, SquadDetailRules.rosterPreviewCount) - 1) {
                            // The 66.dp start inset lines the hairline up past the avatar column
                            // rather than running under it.
                            HorizontalDivider(color = colors.lineHairline, modifier = Modifier.padding(start = 66.dp))
                        }
                    }
                    if (members.size > SquadDetailRules.rosterPreviewCount) {
                        Text(
                            "+${members.size - SquadDetailRules.rosterPreviewCount} more",
                            style = IxvilinType.textFoot,
                            color = colors.textSecondary,
                            modifier = Modifier.padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.xs),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Request and Sending share one button so the layout does not jump while a request is in flight.
 * Sending only disables it and swaps the label. The error text can appear only in these two
 * states, because the other states offer no button to retry.
 */
@Composable
private fun JoinActionCard(action: JoinAction, error: String?, onRequest: () -> Unit) {
    val colors = IxvilinTheme.colors
    SquadCard {
        when (action) {
            JoinAction.Request, JoinAction.Sending -> {
                Button(
                    onClick = onRequest,
                    enabled = action != JoinAction.Sending,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    JoinActionLabel(action == JoinAction.Sending)
                }
                Text(
                    "The captain decides. You'll know either way.",
                    style = IxvilinType.textFoot,
                    color = colors.textSecondary,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                error?.let { Text(it, style = IxvilinType.textFoot, color = colors.statusDanger) }
            }
            // Pending tells the user they may still request other squads, so this state offers no
            // action.
            JoinAction.Pending -> {
                Text("Request sent · waiting on the captain", style = IxvilinType.textSubEmphasis, color = colors.textPrimary)
                Text("You can request another squad while you wait", style = IxvilinType.textFoot, color = colors.textSecondary)
            }
            is JoinAction.InOtherSquad -> {
                // InOtherSquad carries the tag and name of the squad the user already runs with,
                // and SquadCopy turns them into the sentence shown.
                Centered(
                    SquadCopy.runsWith(action.tag, action.name),
                    colors.brandFill,
                    IxvilinType.textSubEmphasis,
                )
            }
            JoinAction.Full -> Centered("This squad is full.", colors.textSecondary, IxvilinType.textSub)
            JoinAction.OwnSquad -> Centered("This is your squad.", colors.textSecondary, IxvilinType.textSub)
        }
    }
}

/**
 * Full-width centred text used for the non-interactive join states, so their messages line up with
 * the button width used by Request.
 */
@Composable
private fun Centered(text: String, color: Color, style: TextStyle) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = color,
        textAlign = TextAlign.Center,
        style = style,
    )
}

/** The join button's label: "Request to join", or "Sending…" with a spinner while the request is out. */
@Composable
private fun JoinActionLabel(sending: Boolean) {
    ButtonLabel(if (sending) SquadDetailRules.sending else SquadDetailRules.request, sending)
}
