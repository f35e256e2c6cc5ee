/*
 * Renders the profile section as a sequence of value rows from values the caller has already
 * loaded, and sends taps back through the editing flag and the two toggle callbacks. Nullable
 * inputs decide what is shown: a missing email appears as a dash, and an unknown heart-rate or
 * alert setting hides its row.
 */
package com.ixvilin.app.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixvilin.app.net.dto.Squad

internal class ProfileRows(
    private val email: String?,
    private val name: String?,
    private val editingName: MutableState<Boolean>,
    private val heartRateOn: Boolean?,
    private val alertsOn: Boolean?,
    private val squad: Squad?,
    private val squadRole: String?,
    private val onToggleHeartRate: () -> Unit,
    private val onToggleAlerts: () -> Unit,
) {
    @Composable
    operator fun invoke() {
                    ValueRow("Email", email ?: "—")
                    // Tapping only sets editingName to true; the caller owns that state and
                    // decides what editing displays.
                    ValueRow("Display name", name, onClick = { editingName.value = true })
                    // Toggle rows are only shown once their setting is known.
                    heartRateOn?.let { on ->
                        ValueRow(
                            "Heart rate",
                            if (on) "On" else "Off",
                            accented = on,
                            onClick = onToggleHeartRate,
                        )
                    }
                    alertsOn?.let { on ->
                        ValueRow(
                            "Alerts",
                            if (on) "On" else "Off",
                            accented = on,
                            description = "Get notified when your squad's blocks are " +
                                "contested or lost, and when a runner asks to join your squad.",
                            onClick = onToggleAlerts,
                        )
                    }
                    // The squad row is always shown, and squadRowValue receives a null name when
                    // there is no squad.
                    ValueRow("Squad", SettingsRules.squadRowValue(squad?.name, squadRole))
    }
}
