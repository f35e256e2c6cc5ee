/*
 * Renders one contested-runslot alert as a full-width tappable card with a colored dot, the alert
 * title and a subtitle built by ContestedAlerts.subtitle. The card reads no clock itself, so its
 * remaining-time text changes only when the caller recomposes it with a new nowMs.
 */
package com.ixvilin.app.map

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinRadius
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType

/** Tappable alert card for a contested runslot held by the active squad. */
@Composable
fun ContestedAlertCard(
    alert: ContestedAlert,
    challengerName: String?,
    nowMs: Long,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = IxvilinTheme.colors
    // One tone fills three roles: the card fill (background), the 1dp outline (border) and the
    // status dot (ink), so the card matches the contested badge styling.
    val tone = colors.badgeContested

    // The click handler is on the card's own modifier, so a tap anywhere on it, dot and text
    // included, invokes onTap.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onTap),
        shape = RoundedCornerShape(IxvilinRadius.card),
        colors = CardDefaults.cardColors(containerColor = tone.background),
        border = BorderStroke(1.dp, tone.border),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = IxvilinSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The circle clip comes before the fill, so the ink color shows as an 8dp round dot
            // and not a square.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(tone.ink),
            )
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                Text(
                    text = alert.title,
                    color = colors.textPrimary,
                    style = IxvilinType.textSubEmphasis,
                )
                // When challengerName is null, the subtitle falls back to the alert's
                // challengerSquadId.
                Text(
                    text = ContestedAlerts.subtitle(alert, nowMs, challengerName),
                    color = colors.textSecondary,
                    style = IxvilinType.textFoot,
                )
            }
        }
    }
}
