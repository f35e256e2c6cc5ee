package com.ixvilin.app.profile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ixvilin.app.designsystem.Appearance
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.net.dto.Squad

@Composable
private fun SettingsScreenContent(
    inset: PaddingValues,
    onSignOut: () -> Unit,
    deleteStep: MutableIntState,
    email: String?,
    name: String?,
    editingName: MutableState<Boolean>,
    heartRateOn: Boolean?,
    alertsOn: Boolean?,
    squad: Squad?,
    squadRole: String?,
    onToggleHeartRate: () -> Unit,
    onToggleAlerts: () -> Unit,
    appearance: Appearance,
    onAppearance: (Appearance) -> Unit,
    context: Context,
    blockedCount: Int,
    onOpenBlockedRunners: () -> Unit,
    deleting: MutableState<Boolean>,
) {
    // The inset padding sits outside the scroll, so insets stay fixed while the md padding after
    // verticalScroll scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(inset)
            .verticalScroll(rememberScrollState())
            .padding(IxvilinSpace.md),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.lg),
    ) {
        Section("Account") {
            AccountSettings(
                email,
                name,
                editingName,
                heartRateOn,
                alertsOn,
                squad,
                squadRole,
                onToggleHeartRate,
                onToggleAlerts,
            )
        }
        Section("Appearance") {
            AppearanceSettings(appearance, onAppearance)
        }
        Section("About") {
            AboutSettings(context)
        }
        Section("Support") {
            // Keyed on context so each link lambda stays stable across recompositions and is
            // rebuilt only when the context changes.
            val openCommunity = remember(context) {
                { openUrl(context, "https://community-app.example/nutzungsbedingungen.html#community-guidelines") }
            }
            LinkRow("Community guidelines", external = false, onClick = openCommunity)
            // A count of zero or less shows an empty value instead of "0".
            ValueRow(
                "Blocked runners",
                if (blockedCount > 0) "$blockedCount" else "",
                onClick = onOpenBlockedRunners,
            )
            val openContact = remember(context) {
                { openUrl(context, "mailto:info@company.example") }
            }
            LinkRow("Contact us", external = true, onClick = openContact)
            val reportProblem = remember(context) {
                { openUrl(context, SettingsRules.reportProblemMailUri()) }
            }
            LinkRow("Report a problem", external = true, onClick = reportProblem)
        }
        DangerButton("Sign out", onClick = onSignOut)
        // Always sets step 1 rather than advancing, so repeated taps keep the wizard at step 1.
        // Keyed on deleteStep so the lambda keeps its identity until that state object changes.
        val resetDeleteStep = remember(deleteStep) { { deleteStep.intValue = 1 } }
        // Reading deleting.value here recomposes this content when it flips, swapping the label.
        DangerButton(
            if (deleting.value) "Deleting…" else "Delete Account",
            deleting.value,
            onClick = resetDeleteStep,
        )
    }
}
