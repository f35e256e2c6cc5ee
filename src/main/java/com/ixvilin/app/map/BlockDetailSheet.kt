/*
 * Compose sheet for one runslot that reads everything it shows from ownership?.state and turns raw
 * values into text through BlockDetail helpers. Squad ids are turned into crests and names through
 * the resolver. Two timers drive it: a patience flag keyed on runslotId, which switches the empty
 * state from loading to unknown, and a clock that ticks while the state carries a contest end
 * time. Buttons only forward to the given callbacks.
 */
package com.ixvilin.app.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.HeatMeter
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.designsystem.SquadCrestView
import kotlinx.coroutines.delay

/**
 * The tapped block: its state pill, owner, contest countdown and heat, with "Run to defend"
 * ([onVanguard]) and, when given, a way to the squad battle. The runslot may have no loaded block
 * ([name] and [region] null) or no polled state yet; the state is waited for
 * [BlockDetail.loadPatienceMs] before the sheet says it is unknown.
 */
@Composable
fun BlockDetailSheet(
    runslotId: String,
    ownership: OwnershipRow?,
    name: String?,
    region: String?,
    resolver: SquadTinctureResolver,
    onVanguard: () -> Unit,
    onSquadBattle: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    // Keyed on runslotId together with the effect below, so opening another block resets the flag
    // and restarts the wait.
    var patienceOver by remember(runslotId) { mutableStateOf(false) }
    LaunchedEffect(runslotId) {
        delay(BlockDetail.loadPatienceMs)
        patienceOver = true
    }
    // Null when either the row or its state has not arrived; both cases take the loading branch.
    val state = ownership?.state
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks the contest countdown once a second while there is one.
    LaunchedEffect(state?.contestEndsAt) {
        // state is captured when the effect starts, so the loop runs until contestEndsAt changes
        // and the effect restarts, or until the sheet leaves composition; with no end time it
        // never ticks.
        while (state?.contestEndsAt != null) {
            nowMs = System.currentTimeMillis()
            delay(1_000)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.bgBase) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = IxvilinSpace.md)
                .padding(bottom = IxvilinSpace.lg),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
                // Falls back to the runslot id when no block name is loaded.
                Text(name ?: "Block $runslotId", style = IxvilinType.displaySection, color = colors.textPrimary)
                if (state != null) {
                    // A state with no pill text shows no pill; only Contested gets the warning
                    // colour.
                    BlockDetail.statePill(state.typedState)?.let { pill ->
                        val contested = state.typedState == ContestedState.Contested
                        Text(pill, style = IxvilinType.labelMicro, color = if (contested) colors.statusWarn else colors.brandFill)
                    }
                }
            }
            region?.let { Text(it, style = IxvilinType.textSub, color = colors.textSecondary) }

            // patienceOver matters only here: once the state arrives, the flag is ignored.
            if (state == null) {
                Text(
                    if (patienceOver) "This block's status isn't available right now." else "Loading block…",
                    style = IxvilinType.textFoot,
                    color = colors.textSecondary,
                )
            } else {
                state.ownerSquadId?.let { owner ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm)) {
                        // The crest glows when the owner is the viewer's own squad.
                        SquadCrestView(resolver.crest(owner), IxvilinMetrics.crestMapSize, glow = owner == resolver.mySquadId)
                        Column {
                            // Uses the squad name, then its tag, then the raw id, so the line is
                            // never empty.
                            Text(resolver.name(owner) ?: resolver.tag(owner) ?: owner, style = IxvilinType.textSubEmphasis, color = colors.textPrimary)
                            Text(BlockDetail.ownerSubtitle(owner == resolver.mySquadId), style = IxvilinType.textFoot, color = colors.textSecondary)
                        }
                    }
                    HeatMeter(
                        label = BlockDetail.heatLabel(owner, resolver.mySquadId, isOwner = true, displayName = resolver.name(owner)),
                        heat = state.ownerHeat ?: 0.0,
                    )
                }
                state.challengerSquadId?.let { challenger ->
                    HeatMeter(
                        label = BlockDetail.heatLabel(challenger, resolver.mySquadId, isOwner = false, displayName = resolver.name(challenger)),
                        heat = state.challengerHeat ?: 0.0,
                    )
                }
                // A countdown is shown only in the Contested state, and not at all when
                // BlockDetail.countdown returns null, as it may when there is no end time.
                if (state.typedState == ContestedState.Contested) {
                    BlockDetail.countdown(state.contestEndsAt?.toEpochMilli(), nowMs)?.let {
                        Text("Contest ends in $it", style = IxvilinType.textFoot, color = colors.statusWarn)
                    }
                }
            }

            // Shown in every state, including loading and unknown.
            Button(
                onClick = onVanguard,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.brandFill, contentColor = colors.bgBase),
                content = runToDefendButtonLabel,
            )
            // The squad battle link appears only when a handler was given.
            onSquadBattle?.let {
                TextButton(onClick = it, modifier = Modifier.fillMaxWidth()) {
                    Text("Squad battle", color = colors.textSecondary)
                }
            }
        }
    }
}
