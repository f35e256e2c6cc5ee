/*
 * Renders the onboarding screen for a runner who has no squad yet: an optional declined-request
 * notice, any outstanding join requests, a headline with an optional run-attribution line, a
 * join-by-code card and a create-squad card. The join and create buttons launch the suspend
 * callbacks in a coroutine tied to this composition. Any thrown failure is caught and shown
 * inline. A flag records whether the failure was a filter refusal, which changes the message
 * colour and, for creation, offers an Appeal through the moderation flow. Both actions are
 * disabled while `state.isMutating` is true. `WaitingOnCard` walks `state.outgoing` and hands each
 * request to `WaitingOnRow`, which fills in the squad's name, tag and crest from the request
 * itself or from `state.squadsById`.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.designsystem.IxvilinMicroLabel
import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.designsystem.SquadCrestView
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.net.dto.SquadJoinRequest
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Reads `state` and reports user actions only through the callbacks. `onJoin` and `onCreate`
 * signal failure by throwing. A normal return changes nothing here: both fields keep their text.
 */
@Composable
internal fun SquadOnboardingScreen(
    state: SquadStore.State,
    cityId: String?,
    latestSoloRunEnd: Instant?,
    flow: ModerationFlow,
    onBrowse: () -> Unit,
    onOpenRequested: (String) -> Unit,
    onCreate: suspend (String) -> Unit,
    onJoin: suspend (String) -> Unit,
) {
    val colors = IxvilinTheme.colors
    // Coroutines started from this scope are cancelled when the screen leaves composition, so a
    // pending join or create does not write to these state variables afterwards.
    val scope = rememberCoroutineScope()

    // Field text and inline errors survive configuration changes via `rememberSaveable`.
    var name by rememberSaveable { mutableStateOf("") }
    var createError by rememberSaveable { mutableStateOf<String?>(null) }
    // Only matters while `createError` is non-null. It picks the contested colour instead of the
    // danger colour and decides whether the Appeal button appears.
    var createRefused by rememberSaveable { mutableStateOf(false) }
    var codeText by rememberSaveable { mutableStateOf("") }
    var codeError by rememberSaveable { mutableStateOf<String?>(null) }
    // Same role as `createRefused`, for the join card. The join card has no Appeal button.
    var codeRefused by rememberSaveable { mutableStateOf(false) }

    // Recomputed on every recomposition. The validity check, `onCreate` and the appeal all use
    // this one value, so "  Night Owls " is checked, sent and appealed as "Night Owls".
    val trimmedName = name.trim()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.lg),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // A declined-request notice, when there is one.
        state.lastDeclinedSquadName?.let { declined ->
            Text(
                SquadCopy.declined(declined),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm))
                    .padding(14.dp),
                color = colors.textSecondary,
                style = IxvilinType.textSub,
            )
        }

        // "Waiting on" section: outstanding join requests the runner has made, shown
        // above the join and create cards when there is at least one.
        if (state.outgoing.isNotEmpty()) {
            WaitingOnCard(state, onOpenRequested)
        }

        // Headline and, when an attribution time is known, the attribution notice.
        Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
            Text(
                "No squad yet",
                color = colors.textPrimary,
                style = IxvilinType.displayTitle,
            )
            Text(
                "Blocks are claimed by squads, not runners. Your runs are saved either way.",
                color = colors.textSecondary,
                style = IxvilinType.textSub,
            )
            if (latestSoloRunEnd != null) {
                // `squadTabLine` may return null for a given time, and then no line is shown even
                // though a solo run end is known.
                RunAttributionPolicy.squadTabLine(latestSoloRunEnd)?.let { line ->
                    Text(line, color = colors.badgeContested.ink, style = IxvilinType.textFoot)
                }
            }
        }

        // Joining comes first; creating a squad is the secondary path.
        SquadCard(label = "JOIN WITH A CODE") {
            // Any edit clears the error, so a message about an earlier code never stays next to
            // new input.
            OutlinedTextField(
                value = codeText,
                onValueChange = {
                    codeText = it
                    codeError = null
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = IxvilinType.textBody,
                placeholder = { Text("Squad code", color = colors.textSecondary) },
            )
            codeError?.let {
                Text(
                    it,
                    color = if (codeRefused) colors.badgeContested.ink else colors.statusDanger,
                    style = IxvilinType.textFoot,
                )
            }
            // Enabled only for non-blank input while no mutation is running. For example, "   "
            // keeps the button disabled, and "  AB12 " is sent as "AB12".
            Button(
                onClick = {
                    codeError = null
                    scope.launch {
                        // A refusal shows inline under the field instead of escaping the scope.
                        runCatching { onJoin(codeText.trim()) }.onFailure {
                            // The refusal flag is written before the message, so the error first
                            // appears in the colour that matches its cause. The flag is never
                            // reset on a new attempt, only overwritten by the next failure.
                            codeRefused = SquadCopy.isFilterRefusal(it)
                            codeError = SquadCopy.joinMessage(it)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = codeText.isNotBlank() && !state.isMutating,
            ) {
                Text("Request to join")
            }
            TextButton(onClick = onBrowse) {
                Text("Browse squads", color = colors.textSecondary)
            }
        }

        // Has the same error-handling shape as the join card. Validity comes from
        // `SquadRules.isValidName` rather than a blank check, and a refusal also offers an appeal.
        SquadCard(label = "CREATE A SQUAD") {
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    createError = null
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = IxvilinType.textBody,
                placeholder = { Text("Squad name", color = colors.textSecondary) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    autoCorrectEnabled = false,
                ),
            )
            Text(
                "Your tag and coat of arms are assigned when the squad is created. You can change them afterwards.",
                color = colors.textSecondary,
                style = IxvilinType.textFoot,
            )
            createError?.let {
                Text(
                    it,
                    color = if (createRefused) colors.badgeContested.ink else colors.statusDanger,
                    style = IxvilinType.textFoot,
                )
                // Any edit to the name clears `createError` and hides this button. So the
                // `trimmedName` passed to the appeal is the same name that was refused.
                if (createRefused) {
                    TextButton(
                        onClick = { flow.appeal("squad name", trimmedName) },
                    ) {
                        Text("Appeal", color = colors.textSecondary)
                    }
                }
            }
            // Clears the old message before the new attempt. A failure then sets the refusal flag
            // and the message from the thrown error, in that order.
            Button(
                onClick = {
                    createError = null
                    scope.launch {
                        runCatching { onCreate(trimmedName) }.onFailure {
                            createRefused = SquadCopy.isFilterRefusal(it)
                            createError = SquadCopy.createMessage(it)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = SquadRules.isValidName(trimmedName) && !state.isMutating,
            ) {
                // The label follows `state.isMutating` alone, so it also reads "Creating…" while a
                // join request is in flight.
                Text(if (state.isMutating) "Creating…" else "Create squad")
            }
        }

    }
}

/**
 * Informational list of the runner's outstanding join requests. Tapping a row
 * opens the requested squad.
 */
@Composable
private fun WaitingOnCard(
    state: SquadStore.State,
    onOpen: (String) -> Unit,
) {
    val colors = IxvilinTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
        IxvilinMicroLabel("WAITING ON")
        Column(
            Modifier
                .fillMaxWidth()
                .background(colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm))
        ) {
            // Dividers go only between rows. Three requests give two dividers and none below the
            // last row. The 56 dp start inset keeps each line clear of the crest column.
            state.outgoing.forEachIndexed { i, request ->
                val localSquad = state.squadsById[request.squadId]
                WaitingOnRow(
                    request = request,
                    localSquad = localSquad?.let { it.name to it.tag },
                    onOpen = onOpen,
                )
                if (i < state.outgoing.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 56.dp),
                        color = colors.lineHairline,
                    )
                }
            }
        }
    }
}

@Composable
private fun WaitingOnRow(
    request: SquadJoinRequest,
    localSquad: Pair<String, String?>?,
    onOpen: (String) -> Unit,
) {
    val colors = IxvilinTheme.colors
    // Falls back in order: the request's embedded squad, then the local squad, then the literal
    // "Squad". The tag has no final default, so it can stay null.
    val name = request.squad?.name ?: localSquad?.first ?: "Squad"
    val tag = request.squad?.tag ?: localSquad?.second
    // The whole row is the tap target and opens the squad by `request.squadId`, which is available
    // even when no squad details are known.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(request.squadId) }
            .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a display crest from the request, the crest is built from the squad id alone. It
        // never uses the locally cached squad.
        val crest = request.squad?.displayCrest ?: SquadCrest.seeded(request.squadId)
        SquadCrestView(crest, IxvilinMetrics.crestMapSize)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a null tag, the name is the only text on this line.
                tag?.let {
                    Text(it, color = colors.textSecondary, style = IxvilinType.labelMicro)
                }
                Text(
                    name,
                    color = colors.textPrimary,
                    style = IxvilinType.textSubEmphasis,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A request with no creation time shows the plain "Requested" instead of a relative
            // age.
            Text(
                request.createdAt?.let { SquadCopy.requestedAgo(it) } ?: "Requested",
                color = colors.textSecondary,
                style = IxvilinType.labelMicro,
            )
        }
        Chevron()
    }
}
