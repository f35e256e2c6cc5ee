/*
 * Renders a squad's page as one vertically scrolling column, choosing between a day-one card and
 * the full view of stat tiles, roster and leave section. SquadScreen owns no squad data: it reads
 * everything from its parameters and the SquadStore state, and hands each user action back through
 * the callbacks it receives. Roster rows collect the moderation store's blocked list as Compose
 * state, so a block made from a row's overflow menu redraws that row. LeaveSection keeps its own
 * two-tap confirmation state. It runs the suspend leave callback in a coroutine scope tied to the
 * composition.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.OwnSquadTheme
import com.ixvilin.app.designsystem.ReportMenuItems
import com.ixvilin.app.designsystem.ReportTarget
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinMoreButton
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.dto.Squad
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * The squad surface.
 *
 * A brand-new squad opens in *day-one mode* instead of stats, a roster and
 * the leave section; those appear once the squad is past day one.
 */
@Composable
fun SquadScreen(
    squad: Squad,
    state: SquadStore.State,
    // Optional; when null the roster rows show a chevron instead of the
    // report overflow.
    store: ModerationStore?,
    flow: ModerationFlow,
    blocksHeld: Int?,
    contested: Int,
    isNewSquad: Boolean,
    onStartRun: (() -> Unit)?,
    onInvite: () -> Unit,
    onEditCrest: () -> Unit,
    onRename: () -> Unit,
    onHandOver: () -> Unit,
    onOpenRequests: () -> Unit,
    onOpenMember: (SquadStore.Member) -> Unit,
    onLeave: suspend () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val theme = OwnSquadTheme.own
    val isCaptain = state.isCaptain
    val roster = state.roster
    // Falls back from the server's count to the roster size, then to 1. For example, a null
    // memberCount with a three-member roster gives 3, and both null gives 1, so the Members tile
    // always has a number.
    val memberCount = squad.memberCount ?: roster?.size ?: 1
    // hasUploadedRuns is the inverse of isNewSquad, so a squad flagged as new is treated as having
    // no uploaded runs. The resulting dayOne flag alone picks between DayOneCard and the full
    // branch below.
    val dayOne = SquadRules.isDayOne(blocksHeld, memberCount, hasUploadedRuns = !isNewSquad)

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(IxvilinSpace.md),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.lg),
    ) {
        // renameRequired is a nullable Boolean; comparing with == true treats null as false. The
        // banner therefore appears only when the server sets the flag and the viewer is captain.
        if (squad.renameRequired == true && isCaptain) {
            RenameRequiredBanner(onRename)
        }

        // Only captains receive the crest-edit callback; every other viewer passes null.
        SquadIdentityHeader(
            squad = squad,
            theme = theme,
            onEditCrest = if (isCaptain) onEditCrest else null,
        )

        // In day-one mode the stats, roster and leave section are not composed at all, so none of
        // their state exists until the squad leaves day one.
        if (dayOne) {
            DayOneCard(
                isCaptain = isCaptain,
                pending = state.pendingIncomingCount,
                onStartRun = onStartRun,
                onInvite = onInvite,
                onOpenRequests = onOpenRequests,
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm)) {
                // A null blocksHeld shows an em dash instead of 0, keeping "unknown" apart from
                // "none". The hint below fires only on an actual 0.
                StatTile("Blocks held", blocksHeld?.toString() ?: "—")
                StatTile("Contested", contested.toString())
                StatTile("Members", memberCount.toString())
            }
            if (blocksHeld == 0) {
                Text(
                    text = "No ground held. Loop a block to take it.",
                    style = IxvilinType.textFoot,
                    color = colors.textSecondary,
                )
            }

            // ── Roster header (+ Requests pill) ──
            Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Roster",
                        style = IxvilinType.displaySection,
                        color = colors.textPrimary,
                    )
                    RowSpacer()
                    // The pill needs both captaincy and a positive pending count. The count comes
                    // from state, not from the roster.
                    if (isCaptain && state.pendingIncomingCount > 0) {
                        RequestsPill(
                            count = state.pendingIncomingCount,
                            onOpen = onOpenRequests,
                        )
                    }
                }

                // The roster container: a note while the roster is unknown
                // or empty, otherwise one row per member.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(
                                colors.bgSurface,
                                RoundedCornerShape(IxvilinSpace.sm),
                            ),
                ) {
                    when {
                        // Null means the roster has not loaded yet, while an empty list is a
                        // loaded answer with no members; each gets its own note.
                        roster == null ->
                            RosterNote(text = "Loading the roster…")
                        roster.isEmpty() ->
                            RosterNote(
                                text = "The server listed no members. Pull to refresh.",
                            )
                        else ->
                            roster.forEachIndexed { index, member ->
                                val isYou = member.userId == state.user?.id
                                // isYou compares against state.user?.id. While the user is null,
                                // no row counts as self, so every row gets the overflow menu
                                // whenever a store is present.
                                RosterRow(
                                    member = member,
                                    isSelf = isYou,
                                    store = store,
                                    flow = flow,
                                    theme = theme,
                                    onOpen = { onOpenMember(member) },
                                )
                                // Dividers go only between rows, so three members get two dividers
                                // and none trails the last row. Each divider is indented 66.dp
                                // from the start.
                                if (index < roster.lastIndex) {
                                    HorizontalDivider(
                                        color = colors.lineHairline,
                                        modifier = Modifier.padding(start = 66.dp),
                                    )
                                }
                            }
                    }

                    // Solo captain: the invite affordance rides the roster
                    // block.
                    if (isCaptain && roster?.size == 1) {
                        // roster?.size == 1 is false while the roster is null, so the invite row
                        // waits for the roster to load. It also disappears once a second member
                        // joins.
                        InviteRow(
                            onInvite = onInvite,
                            modifier = Modifier.padding(IxvilinSpace.xs),
                        )
                    }
                }
            }

            // Only reached outside day-one mode, so a brand-new squad offers no leave or hand-over
            // controls on this screen.
            LeaveSection(
                isCaptain = isCaptain,
                onHandOver = onHandOver,
                onLeave = onLeave,
            )
        }
    }
}

// ── The rename-required banner ────────────────────────────────────────────

/**
 * Shown when a moderator removed the squad's name. Only the captain sees
 * this.
 */
@Composable
private fun RenameRequiredBanner(onRename: () -> Unit) {
    // The contested badge tone supplies both the fill and the hairline border, drawn with the same
    // rounded shape.
    val tone = IxvilinTheme.colors.badgeContested
    val shape = RoundedCornerShape(IxvilinSpace.sm)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(tone.background, shape)
                .border(IxvilinMetrics.hairlineWidth, tone.border, shape)
                .padding(IxvilinSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all remaining width, so the Rename button keeps its natural
        // size and the text wraps instead.
        Text(
            text = "A moderator removed your squad's name. Choose a new one.",
            style = IxvilinType.textFoot,
            color = IxvilinTheme.colors.textPrimary,
            modifier = Modifier.weight(1f),
        )
        Button(onClick = onRename) { Text("Rename") }
    }
}

// ── Day-one mode (fresh team, nothing run yet) ────────────────────────────

@Composable
private fun DayOneCard(
    isCaptain: Boolean,
    pending: Int,
    onStartRun: (() -> Unit)?,
    onInvite: () -> Unit,
    onOpenRequests: () -> Unit,
) {
    // The run button depends only on whether a start callback was supplied, while the invite row
    // and the requests row are captain-only.
    SquadCard {
        Text(
            text = "Your ground starts at zero.",
            style = IxvilinType.textBody,
            color = IxvilinTheme.colors.textPrimary,
            modifier = Modifier.fillMaxWidth(),
        )

        // A null onStartRun hides the button rather than disabling it.
        if (onStartRun != null) {
            Button(onClick = onStartRun, modifier = Modifier.fillMaxWidth()) {
                Text("Start a run")
            }
        }

        if (isCaptain) {
            InviteRow(onInvite = onInvite)
        }

        // Pending join requests stay reachable from day one.
        if (isCaptain && pending > 0) {
            // The whole row is clickable and at least minTouchTarget tall, so the entry stays easy
            // to tap even with short text.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(IxvilinTheme.colors.brandWash, RoundedCornerShape(IxvilinSpace.sm))
                        .clickable(onClick = onOpenRequests)
                        .heightIn(min = IxvilinMetrics.minTouchTarget)
                        .padding(horizontal = IxvilinSpace.md),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = SquadScreenCopy.requestsToJoin(pending),
                    style = IxvilinType.textSub,
                    color = IxvilinTheme.colors.textPrimary,
                )
                RowSpacer()
                Chevron()
            }
        }
    }
}

/**
 * The caller's modifier is applied before fillMaxWidth. This lets the roster block add padding
 * around the full-width button.
 */
@Composable
private fun InviteRow(
    onInvite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onInvite,
        modifier = modifier.fillMaxWidth(),
    ) { Text("Invite a runner") }
}

/**
 * Modifier order matters here: the background is drawn first, and the padding comes after
 * clickable, so the padded area is inside the tap region. The pill text comes from
 * SquadCopy.requestsPill with a trailing arrow appended.
 */
@Composable
private fun RequestsPill(
    count: Int,
    onOpen: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    Text(
        text = SquadCopy.requestsPill(count) + " ›",
        style = IxvilinType.labelMicro,
        color = colors.brandFill,
        modifier =
            Modifier
                .background(colors.brandWash, CircleShape)
                .clickable(onClick = onOpen)
                .padding(horizontal = IxvilinSpace.xs, vertical = IxvilinSpace.xxs),
    )
}

// ── RosterRow ─────────────────────────────────────────────────────────────

@Composable
private fun RosterNote(text: String) {
    // Shares the roster container's surface, padded 14.dp so the note sits inside the rounded
    // background.
    Text(
        text = text,
        style = IxvilinType.textFoot,
        color = IxvilinTheme.colors.textSecondary,
        modifier = Modifier.padding(14.dp),
    )
}

/**
 * Draws one member: avatar, name with an optional captain pill, and a subtitle. It ends with
 * either the report/block overflow or a chevron. Tapping anywhere outside the overflow calls
 * onOpen.
 */
@Composable
private fun RosterRow(
    member: SquadStore.Member,
    isSelf: Boolean,
    store: ModerationStore?,
    flow: ModerationFlow,
    theme: OwnSquadTheme,
    onOpen: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    // Without a moderation store nobody counts as blocked. The list is collected, so a block made
    // from this row's menu redraws the row.
    val blocked = store?.blocked?.collectAsState()?.value.orEmpty().any { it.userId == member.userId }
    // One target is built per row from the member's id and nickname. The same object feeds
    // reportedAt, report and block, so all three act on the same runner.
    val target = ReportTarget.Runner(member.userId, member.nickname)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpen)
                .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blocked member's avatar shows a dash instead of their initial. Your own row uses the
        // brand styling.
        AvatarChip(
            initial = if (blocked) "–" else member.initial,
            theme = theme,
            brand = isSelf,
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Blocking replaces the nickname with a fixed label in secondary colour. Long
                // names are cut to one line with an ellipsis.
                Text(
                    text = if (blocked) "Blocked runner" else member.nickname,
                    style = IxvilinType.textSubEmphasis,
                    color = if (blocked) colors.textSecondary else colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The captain pill does not depend on the blocked state, so a blocked captain is
                // still marked as captain.
                if (member.isCaptain) {
                    CaptainPill()
                }
            }
            // All four flags go to rosterSubtitle, which alone decides the subtitle wording.
            Text(
                text =
                    SquadScreenCopy.rosterSubtitle(
                        isYou = isSelf,
                        isCaptain = member.isCaptain,
                        isBlocked = blocked,
                        joinedAt = member.joinedAt,
                    ),
                style = IxvilinType.labelMicro,
                color = colors.textSecondary,
            )
        }

        // The overflow needs a store and someone other than yourself; your own row falls through
        // to the chevron even when a store exists.
        if (store != null && !isSelf) {
            // The report/block overflow sits on the row itself.
            IxvilinMoreButton { dismiss ->
                ReportMenuItems(
                    target = target,
                    reportedDate = store.reportedAt(target),
                    isAlreadyBlocked = blocked,
                    onReport = { flow.report(target) },
                    onBlockRunner = { flow.block(target) },
                    onDismiss = dismiss,
                )
            }
        } else {
            Chevron()
        }
    }
}

// ── Leave ─────────────────────────────────────────────────────────────────

/**
 * "Leave the squad", confirmed by a second tap. Captains get a hand-over
 * button instead.
 */
@Composable
private fun LeaveSection(
    isCaptain: Boolean,
    onHandOver: () -> Unit,
    onLeave: suspend () -> Unit,
) {
    // Holds three pieces of state. armed records the first tap, leaving is true while the request
    // runs, and error holds the last failure message. armed and error use rememberSaveable and are
    // restored after recreation; leaving uses plain remember.
    val colors = IxvilinTheme.colors
    val scope = rememberCoroutineScope()
    var armed by rememberSaveable { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    SquadCard(label = "LEAVE THE SQUAD") {
        // Captains see only the hand-over button and a note, with no leave button and no
        // confirmation state in use.
        if (isCaptain) {
            TextButton(
                onClick = { onHandOver() },
                modifier = Modifier.align(Alignment.Start),
            ) {
                Text(
                    text = "Hand over captaincy",
                    color = colors.brandFill,
                )
            }
            Text(
                text = "Disbanding a squad isn't available in this build yet.",
                style = IxvilinType.labelMicro,
                color = colors.textTertiary,
            )
        } else {
            // The consequence text appears only after the first tap, right before the user
            // confirms.
            if (armed) {
                Text(
                    text = "The ground stays theirs. Your runs stay yours.",
                    style = IxvilinType.textFoot,
                    color = colors.textSecondary,
                )
            }

            error?.let {
                Text(
                    text = it,
                    style = IxvilinType.textFoot,
                    color = colors.statusDanger,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first tap arms and clears any old error. The second tap sets leaving, which
                // disables this button until the launched work finishes.
                TextButton(
                    onClick = {
                        if (!armed) {
                            armed = true
                            error = null
                        } else {
                            leaving = true
                            // Cancellation is rethrown so that leaving the composition cancels the
                            // call instead of showing it as an error. Any other exception shows
                            // its message, or a fallback when the message is null. finally clears
                            // leaving on every path.
                            scope.launch {
                                try {
                                    onLeave()
                                    // armed is cleared only on success. After a failure it stays
                                    // armed, so the next tap retries at once without asking again.
                                    armed = false
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    error = e.message ?: "Couldn't leave the squad. Try again."
                                } finally {
                                    leaving = false
                                }
                            }
                        }
                    },
                    enabled = !leaving,
                ) {
                    // leaving is checked before armed because both are true during the request.
                    // For example, armed = true and leaving = true shows "Leaving…".
                    Text(
                        text =
                            when {
                                leaving -> "Leaving…"
                                armed -> "Tap again to leave"
                                else -> "Leave squad"
                            },
                        color = colors.statusDanger,
                    )
                }

                // Cancel is hidden while the request runs, so the armed state cannot be cleared
                // mid-leave. Cancelling also clears any error message.
                if (armed && !leaving) {
                    TextButton(
                        onClick = {
                            armed = false
                            error = null
                        },
                    ) {
                        Text(
                            text = "Cancel",
                            color = colors.textSecondary,
                        )
                    }
                }
            }
        }
    }
}
