/*
 * Shows one squad member's detail screen: a header with the avatar initial, nickname, captain pill
 * and joined line, then a note card, plus top-bar actions to report or block the runner and to
 * remove them from the squad. The blocked state is read from the moderation store's blocked list,
 * and once the runner is blocked it hides their initial and nickname. Removal goes through a
 * confirm dialog that launches the suspend `onRemove` in the screen's coroutine scope. A
 * `removing` flag disables the buttons while that call runs, and the screen navigates back only on
 * success. `ModerationHost` is composed last with the same remembered flow, so a report started
 * from the flag button shows over this screen.
 */
package com.ixvilin.app.squad

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Flag
import com.composables.icons.lucide.Lucide
import com.ixvilin.app.designsystem.ModerationCopy
import com.ixvilin.app.designsystem.ReportTarget
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.moderation.ModerationHost
import com.ixvilin.app.moderation.ModerationStore
import kotlinx.coroutines.launch

/**
 * `isYou` hides the report action and `canRemove` shows the Remove action. `onRemove` signals
 * failure by throwing, which keeps the user on this screen with Remove enabled again; returning
 * normally counts as success and leads to `onBack`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SquadMemberDetailScreen(
    member: SquadStore.Member,
    squadName: String,
    isYou: Boolean,
    canRemove: Boolean,
    store: ModerationStore?,
    onRemove: suspend () -> Unit,
    onBack: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val view = LocalView.current

    // The scope is tied to this composition, so a removal still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The flow is remembered so an open report survives recomposition. The same instance is handed
    // to `ModerationHost` at the end, which is what renders whatever `flow.report` starts.
    val flow = remember { ModerationFlow() }
    // A null store means the runner is never shown as blocked, and the block call becomes a no-op.
    // The blocked list is collected, so a block made through the flow updates the whole screen.
    val isBlocked = store?.blocked?.collectAsState()?.value.orEmpty().any { it.userId == member.userId }
    // Rebuilt on every recomposition from the member's id and nickname; it is only read when the
    // flag button is tapped.
    val target = ReportTarget.Runner(member.userId, member.nickname)
    // Drives whether the confirm dialog is shown. Cancel, dismissing the dialog or starting the
    // removal all set it back to false.
    var confirmingRemove by remember { mutableStateOf(false) }
    // Set for the length of the `onRemove` call. It is reset only on failure, so after a
    // successful removal both Remove buttons stay disabled until `onBack` takes the user away.
    var removing by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Runner", style = IxvilinType.labelCaps) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = "Back",
                            tint = colors.accent,
                        )
                    }
                },
                actions = {
                    if (!isYou) {
                        IconButton(
                            // The report sheet's banner offers the block; the button is off once blocked.
                            onClick = { flow.report(target) },
                            enabled = !isBlocked,
                        ) {
                            Icon(
                                imageVector = Lucide.Flag,
                                contentDescription = if (isBlocked) "Runner already blocked" else "Report or block runner",
                                tint = if (isBlocked) colors.textDisabled else colors.accent,
                            )
                        }
                    }
                    if (canRemove) {
                        // While a removal runs, the label turns into an ellipsis and the button
                        // ignores taps, so the dialog cannot be reopened mid-call.
                        TextButton(onClick = { confirmingRemove = true }, enabled = !removing) {
                            Text(if (removing) "…" else "Remove", color = colors.danger)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bgBase),
            )
        },
        containerColor = colors.bgBase,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = IxvilinSpace.sm),
                verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When blocked, the avatar switches from the brand fill to a raised background
                // with a dash instead of the runner's initial.
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .background(
                            if (isBlocked) colors.bgRaised else colors.brandFill,
                            RoundedCornerShape(24.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (isBlocked) "–" else member.initial,
                        color = if (isBlocked) colors.textSecondary else colors.brandInk,
                        style = IxvilinType.displayTitle,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blocked runner's nickname is replaced by a fixed label, but the captain
                    // pill next to it still reflects `member.isCaptain`.
                    Text(
                        if (isBlocked) "Blocked runner" else member.nickname,
                        color = colors.textPrimary,
                        style = IxvilinType.displaySection,
                        textAlign = TextAlign.Center,
                    )
                    if (member.isCaptain) CaptainPill()
                }
                // The joined line is built from the squad name and join time whether or not the
                // runner is blocked.
                Text(
                    MemberDetailCopy.joinedLine(squadName, member.joinedAt),
                    color = colors.textSecondary,
                    style = IxvilinType.labelMicro,
                )
            }

            // The note card only has two states: a placeholder for unshared run totals, or
            // directions to where a block can be undone.
            Text(
                when {
                    !isBlocked -> "Run totals for squad members aren't shared yet."
                    else -> "You blocked this runner. Unblock them in Settings → Support → Blocked runners."
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm))
                    .padding(14.dp),
                color = colors.textSecondary,
                style = IxvilinType.textFoot,
            )
        }
    }

    if (confirmingRemove) {
        AlertDialog(
            onDismissRequest = { confirmingRemove = false },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // `removing` is set before the dialog closes, so the top-bar button is
                            // already disabled when the dialog disappears.
                            removing = true
                            confirmingRemove = false
                            // Any throwable from `onRemove` gives a reject haptic and clears
                            // `removing`, so the user can try again from the top bar. A normal
                            // return yields true.
                            val ok = runCatching { onRemove(); true }.getOrElse {
                                view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                                removing = false
                                false
                            }
                            // Only a successful removal gives the confirm haptic and navigates
                            // back. On failure the user stays here with the dialog closed.
                            if (ok) {
                                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                                onBack()
                            }
                        }
                    },
                    enabled = !removing,
                    colors = ButtonDefaults.buttonColors(colors.danger),
                ) {
                    Text("Remove", color = colors.textInverse, style = IxvilinType.buttonLabel)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingRemove = false }) {
                    Text("Cancel", color = colors.textSecondary, style = IxvilinType.buttonLabel)
                }
            },
            title = { Text(ModerationCopy.removeTitle(member.nickname)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
                    Text("They'll lose the squad code and the squad ghost can no longer target them as an opponent.")
                    Text("You can always have them scan back in.")
                }
            },
        )
    }

    // Composed after the dialog, with the same flow and a store that may be null, so the report
    // sheet and its block banner draw on top of the screen.
    ModerationHost(flow = flow, store = store)
}
