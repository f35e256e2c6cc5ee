/*
 * Renders the captain's list of pending join requests and keeps every piece of state the list
 * needs. SquadRequestsScreen owns the armed, deciding and error values and passes them as
 * MutableState objects to SquadRequestsScreenBody, so the body can change them and the screen sees
 * each change. RequestRow draws one request from the flags it is given and reports taps through
 * its two callbacks. One ModerationFlow is shared by the rows' report and block menus and by
 * ModerationHost, which shows what those menus start.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixvilin.app.designsystem.IxvilinMoreButton
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.designsystem.ReportMenuItems
import com.ixvilin.app.designsystem.ReportTarget
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.moderation.ModerationHost
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.dto.SquadJoinRequest

import kotlinx.coroutines.delay

/**
 * The captain's join-request page: refreshes the inbox on entry and hosts [SquadRequestsScreenBody],
 * whose armed / deciding / error states live here. An armed decline lapses after
 * [RequestsCopy.disarmAfterMs].
 */
@Composable
internal fun SquadRequestsScreen(
    incoming: List<SquadJoinRequest>?,
    squadName: String,
    moderation: ModerationStore,
    onRefresh: suspend () -> Unit,
    onDecide: suspend (requestId: String, accept: Boolean) -> Unit,
    onInvite: () -> Unit,
    onBack: () -> Unit,
) {
    // Read once per composition and passed down, so the body shares the screen's palette.
    val colors = IxvilinTheme.colors
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Remembered so the same flow survives recomposition; the rows write to it and ModerationHost
    // below reads from it, so the two must be this one instance.
    val flow = remember { ModerationFlow() }
    // The State object is passed, not its value, so the block list is read where the body uses it.
    val blocked = moderation.blocked.collectAsState()
    // Id of the request whose Decline has been tapped once; null means no request is armed, so the
    // next Decline tap only arms.
    val armedId = remember { mutableStateOf<String?>(null) }
    // Id of the request whose decision is in flight; the matching row swaps its buttons for a
    // spinner.
    val decidingId = remember { mutableStateOf<String?>(null) }
    // Message from a failed decision, or null when there is nothing to show.
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the inbox reloads once each time the page enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { onRefresh() }
    // A new arm restarts the window; the decline needs its second tap within it.
    LaunchedEffect(armedId.value) {
        // Changing the key cancels the pending delay. For example, arming A at 0 s and then B at 2
        // s clears B at 2 s plus disarmAfterMs. Setting the same id again leaves the key unchanged
        // and does not restart the wait.
        if (armedId.value != null) {
            delay(RequestsCopy.disarmAfterMs)
            // Runs only if the key stayed the same for the whole delay, because a new key cancels
            // this coroutine first.
            armedId.value = null
        }
    }

    // The Scaffold's content padding is passed to the body as inset, so the list starts below the
    // top bar.
    Scaffold(
        containerColor = colors.bgBase,
        topBar = {
            TopAppBar(
                title = { Text(RequestsCopy.title, style = IxvilinType.displaySection) },
                navigationIcon = { SquadRequestsBackButton(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bgBase),
            )
        },
    ) { inset ->
        SquadRequestsScreenBody(
            inset = inset,
            requests = incoming,
            blocked = blocked,
            squadName = squadName,
            onInvite = onInvite,
            colors = colors,
            moderation = moderation,
            flow = flow,
            scope = scope,
            onDecide = onDecide,
            view = view,
            armedIdState = armedId,
            decidingIdState = decidingId,
            errorState = error,
        )
    }

    // Placed after the Scaffold and driven by the shared flow, so a report or block started from
    // any row appears here.
    ModerationHost(flow, moderation)
}

/** One pending request: who asked and when, Accept, the two-tap Decline, and report / block. */
@Composable
internal fun RequestRow(
    request: SquadJoinRequest,
    armed: Boolean,
    deciding: Boolean,
    moderation: ModerationStore,
    flow: ModerationFlow,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    // A request whose user is missing is still shown, under "Runner".
    val nickname = request.user?.nickname ?: "Runner"
    // Prefers the request's own userId and falls back to the embedded user. When both are null the
    // row has no report menu.
    val userId = request.userId ?: request.user?.id
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the trimmed first character in upper case. A nickname that is blank after trimming
        // gives an empty string, which becomes "?".
        AvatarChip(nickname.trim().take(1).uppercase().ifEmpty { "?" })
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                nickname,
                style = IxvilinType.textSubEmphasis,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                SquadCopy.requestedAgoShort(request.createdAt),
                style = IxvilinType.labelMicro,
                color = colors.textSecondary,
            )
        }
        // While deciding, both buttons are replaced by the spinner, so a second decision cannot be
        // tapped on the same row.
        if (deciding) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = colors.brandFill)
        } else {
            // The same callback handles both taps; the row only switches the label and the danger
            // colour on armed, and the caller decides whether a tap arms or declines.
            TextButton(onClick = onDecline) {
                Text(
                    if (armed) RequestsCopy.declineArmed else RequestsCopy.declineIdle,
                    style = IxvilinType.textSubEmphasis,
                    color = if (armed) colors.statusDanger else colors.textSecondary,
                )
            }
            TextButton(onClick = onApprove) {
                Text(RequestsCopy.accept, style = IxvilinType.textSubEmphasis, color = colors.textPrimary)
            }
        }
        // A report or block needs a user id, so without one the more-button is left out.
        if (userId != null) {
            // One target serves the reported date, the blocked check and both menu actions, so all
            // of them refer to the same runner.
            val target = ReportTarget.Runner(userId, nickname)
            // The menu passes its own dismiss, so choosing an item can close the menu.
            IxvilinMoreButton { dismiss ->
                ReportMenuItems(
                    target = target,
                    reportedDate = moderation.reportedAt(target),
                    isAlreadyBlocked = moderation.isBlocked(userId),
                    onReport = { flow.report(target) },
                    onBlockRunner = { flow.block(target) },
                    onDismiss = dismiss,
                )
            }
        }
    }
}
