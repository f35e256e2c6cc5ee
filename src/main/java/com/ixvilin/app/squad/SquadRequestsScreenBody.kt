/*
 * Renders the squad join-request list, or a loading or empty state, inside a Compose screen. The
 * caller owns the armed, in-flight and error state holders, and this composable reads and writes
 * them through property delegates, so changes are shared with the caller. Requests whose user is
 * in the blocked list are filtered out by RequestsCopy.visible before display. Approve sends at
 * once, while decline needs two taps: the first arms the row and the second sends. Each decision
 * runs onDecide on the given scope and then updates the shared state and plays haptics depending
 * on the outcome.
 */
package com.ixvilin.app.squad

import android.view.View

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinHaptics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.dto.BlockedUser
import com.ixvilin.app.net.dto.SquadJoinRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of [SquadRequestsScreen]: the join-request list with an inline-confirm decline, or a
 * loading / empty state. The row and error state is owned by the caller.
 */
@Composable
internal fun SquadRequestsScreenBody(
    inset: PaddingValues,
    requests: List<SquadJoinRequest>?,
    blocked: State<List<BlockedUser>>,
    squadName: String,
    onInvite: () -> Unit,
    colors: IxvilinColors,
    moderation: ModerationStore,
    flow: ModerationFlow,
    scope: CoroutineScope,
    onDecide: suspend (String, Boolean) -> Unit,
    view: View,
    armedIdState: MutableState<String?>,
    decidingIdState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    // Assigning to these delegated locals writes straight into the caller's MutableState objects.
    var decidingId by decidingIdState
    var armedId by armedIdState
    var error by errorState
    val modifier = Modifier.fillMaxSize().padding(inset)

    val visible = requests?.let {
        // The predicate is remembered per blocked State object but reads blocked.value on each
        // call, so later changes to the blocked list are still applied.
        RequestsCopy.visible(requests = it, isBlocked = remember(blocked) { { id: String -> blocked.value.any { user -> user.userId == id } } })
    }

    // Sends the decision and tracks which row is in flight.
    fun decide(req: SquadJoinRequest, accept: Boolean) {
        // Accepting clears whichever row is armed, even one other than req.
        if (accept) armedId = null
        decidingId = req.id
        // Clears the previous failure message so it does not linger while a new decision is in
        // flight.
        error = null
        scope.launch {
            runCatching { onDecide(req.id, accept) }
                .onSuccess {
                    // Clears only if the state still points at this request, so newer state is
                    // kept. For example, if row A is in flight and the user arms row B, A's
                    // success leaves armedId as B.
                    if (armedId == req.id) armedId = null
                    if (decidingId == req.id) decidingId = null
                    IxvilinHaptics.success(view)
                }
                .onFailure {
                    // On failure the in-flight marker is cleared whichever row it names, and the
                    // thrown error becomes the message shown under the list.
                    decidingId = null
                    error = SquadCopy.decisionMessage(it)
                    IxvilinHaptics.heavy(view)
                }
        }
    }

    when {
        // Null means the requests are not loaded yet. An empty list after filtering shows the
        // empty state, which also happens when every request comes from a blocked user.
        visible == null ->
            SquadLoading("Checking who's asked\u2026", modifier)
        visible.isEmpty() ->
            Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                SquadEmpty(
                    title = "No one's asked to join yet.",
                    message = RequestsCopy.emptyMessage(squadName),
                    action = "Share the invite code instead",
                    onAction = onInvite,
                )
            }
        else ->
            Column(
                modifier = modifier.verticalScroll(rememberScrollState()).padding(IxvilinSpace.md),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    visible.forEachIndexed { i, req ->
                        RequestRow(
                            request = req,
                            armed = armedId == req.id,
                            deciding = decidingId == req.id,
                            moderation = moderation,
                            flow = flow,
                            onApprove = remember(req, onDecide, scope, view) { { decide(req, true) } },
                            // A first tap arms the row; a second tap on the armed row declines.
                            onDecline = remember(req, onDecide, scope, view) {
                                {
                                    // The second tap on an already armed row sends the decline.
                                    // Otherwise the tap arms this row, disarming any other row,
                                    // since only one id is held.
                                    if (armedId == req.id) decide(req, false)
                                    else {
                                        armedId = req.id
                                        error = null
                                    }
                                }
                            },
                        )
                        // Dividers go only between rows: with three rows, they follow indices 0
                        // and 1.
                        if (i < visible.lastIndex)
                            HorizontalDivider(
                                color = colors.lineHairline,
                                modifier = Modifier.padding(start = 66.dp),
                            )
                    }
                }
                // The error appears only in the list branch, below the card of rows.
                error?.let {
                    Text(text = it, modifier = Modifier.padding(top = IxvilinSpace.sm), style = IxvilinType.textFoot, color = colors.statusDanger)
                }
            }
    }
}
