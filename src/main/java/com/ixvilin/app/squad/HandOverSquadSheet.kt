/*
 * Shows a modal bottom sheet in which the user picks one squad member and then runs a suspending
 * hand-over call for that member. Three remembered state values drive the sheet: the chosen
 * member's id, an in-flight flag and the last error message. The rows, Cancel and the confirm
 * button all read these values. Pressing the button launches the call in the composition's
 * coroutine scope, then either dismisses the sheet or stores an error and unlocks the controls.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import kotlinx.coroutines.launch

/**
 * Lets the captain pick one of [candidates] to take over. A successful
 * [onHandOver] closes the sheet; a failure is shown inline and the user
 * can retry.
 */
@Composable
internal fun HandOverSquadSheet(
  candidates: List<SquadStore.Member>,
  onHandOver: suspend (successorId: String) -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = IxvilinTheme.colors
  val scope = rememberCoroutineScope()
  // Holds the userId of the tapped row. It stays null until a tap, which keeps the hand-over
  // button disabled.
  var selected by remember { mutableStateOf<String?>(null) }
  // While true, the rows, Cancel and the confirm button are all disabled, so a second tap cannot
  // launch a second hand-over.
  var submitting by remember { mutableStateOf(false) }
  // Message for the last failed attempt. It is cleared as each new attempt starts.
  var error by remember { mutableStateOf<String?>(null) }

  ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.bgBase) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = IxvilinSpace.md)
        .padding(bottom = IxvilinSpace.lg),
      verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
    ) {
      Text(
        "Hand over the squad",
        style = IxvilinType.displaySection,
        color = colors.textPrimary,
      )
      Text(
        "Pick who takes over as captain. You'll leave the squad right after.",
        style = IxvilinType.textSub,
        color = colors.textSecondary,
      )
      // With no candidates, no row can set selected, so the confirm button stays disabled.
      if (candidates.isEmpty()) {
        Text(
          "There's nobody else in the squad to hand it to.",
          style = IxvilinType.textFoot,
          color = colors.textSecondary,
        )
      } else {
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .background(colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm)),
        ) {
          // A row is marked when its userId equals selected. Two members sharing a userId would
          // both show the check.
          candidates.forEach { member ->
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !submitting) { selected = member.userId }
                .heightIn(min = IxvilinMetrics.minTouchTarget)
                .padding(horizontal = IxvilinSpace.md),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(member.nickname, style = IxvilinType.textBody, color = colors.textPrimary)
              RowSpacer()
              if (selected == member.userId) {
                Icon(Icons.Default.Check, contentDescription = null, tint = colors.brandFill)
              }
            }
          }
        }
      }
      error?.let {
        Text(it, style = IxvilinType.textFoot, color = colors.statusDanger)
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
      ) {
        TextButton(onClick = onDismiss, enabled = !submitting) {
          Text("Cancel", color = colors.textSecondary)
        }
        RowSpacer()
        Button(
          enabled = selected != null && !submitting,
          onClick = {
            val successor = selected ?: return@Button
            submitting = true
            error = null
            scope.launch {
              // runCatching turns any throwable from onHandOver into the failure branch instead of
              // letting it escape the coroutine.
              runCatching { onHandOver(successor) }
                .onSuccess { onDismiss() }
                .onFailure { error = SquadCopy.handOverMessage(it) }
              // Runs after either outcome. After a failure this re-enables the controls for a
              // retry. After success onDismiss has already been called.
              submitting = false
            }
          },
        ) { ButtonLabel("Hand over", submitting) }
      }
    }
  }
}
