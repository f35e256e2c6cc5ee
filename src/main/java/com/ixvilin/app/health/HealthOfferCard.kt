/*
 * Shows a card inviting the user to grant Health Connect permissions, drawn only when a health
 * object exists and RecapOffers.decide includes the Health offer. A LaunchedEffect reads the
 * health status and the ledger's resolved flag to set the due flag. Accepting records resolution
 * in the ledger and launches the permission request, whose result callback clears due. Declining
 * clears due at once and records resolution the same way.
 */
package com.ixvilin.app.health

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.health.connect.client.PermissionController
import com.ixvilin.app.designsystem.IxvilinRadius
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.run.OfferLedger
import com.ixvilin.app.run.PermissionOfferStatus
import com.ixvilin.app.run.RecapOffer
import com.ixvilin.app.run.RecapOffers
import kotlinx.coroutines.launch

/** Inline card offering Health Connect access. */
@Composable
fun HealthOfferCard(health: IxvilinHealth?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ledger = remember(context) { OfferLedger(context) }
    // Starts false, so the card stays hidden until the effect has computed it.
    var due by remember { mutableStateOf(false) }

    // Keyed on health, so the decision is recomputed whenever a different health instance is
    // passed in.
    LaunchedEffect(health) {
        due = if (health == null) {
            false
        } else {
            val status = health.status()
            val resolved = ledger.isHealthResolved()
            // All other arguments are fixed, so only the health status and the ledger's resolved
            // flag can change whether Health is among the returned offers.
            RecapOffers.decide(
                true,
                true,
                status,
                resolved,
                PermissionOfferStatus.Unavailable,
                false,
            ).contains(RecapOffer.Health)
        }
    }

    val launcher = rememberLauncherForActivityResult(
        contract = PermissionController.createRequestPermissionResultContract(),
    ) {
        // Any result, grant or refusal, hides the card.
        due = false
    }

    // Clearing due first hides the card immediately, while the ledger write runs afterwards in the
    // composition's coroutine scope.
    fun resolve() {
        due = false
        scope.launch { ledger.markHealthResolved() }
    }

    // Placed after every remember and the launcher registration, so those calls happen in the same
    // order on each composition whether or not the card is drawn.
    if (!due || health == null) return
    val colors = IxvilinTheme.colors
    Column(
        modifier
            .fillMaxWidth()
            .background(colors.bgRaised, RoundedCornerShape(IxvilinRadius.card))
            .padding(IxvilinSpace.md),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
    ) {
        Text(
            text = "Want heart rate on your next run?",
            color = colors.textPrimary,
            style = IxvilinType.textSubEmphasis,
        )
        Text(
            text = "With Health Connect we can show your heart rate while you run and save each run as a workout.",
            color = colors.textSecondary,
            style = IxvilinType.textFoot,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
            // Marking the offer resolved before launching means it stays dismissed even if the
            // user backs out of the permission screen, since the ledger entry is written either
            // way.
            Button(
                onClick = {
                    scope.launch { ledger.markHealthResolved() }
                    launcher.launch(HealthRules.all)
                },
                colors = ButtonDefaults.buttonColors(containerColor = colors.brandFill, contentColor = colors.brandInk),
            ) { Text("Turn on Health Connect") }
            TextButton(onClick = { resolve() }) {
                Text("No thanks", color = colors.textSecondary, style = IxvilinType.textSub)
            }
        }
    }
}
