/*
 * Draws a full-screen age confirmation gate with a title, a statement, a confirm button and a
 * sign-out link. The screen holds no state and only forwards taps to the caller's onConfirm and
 * onSignOut callbacks. PrimaryButton is the filled button used for the confirm action, and other
 * screens can reuse it.
 */
package com.ixvilin.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinDisplayTitle
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinRadius
import com.ixvilin.app.designsystem.IxvilinSectionLabel
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType

/**
 * Whatever confirming or signing out records is left to the caller, so this composable can be
 * recomposed freely.
 */
@Composable
fun AgeGateScreen(onConfirm: () -> Unit, onSignOut: () -> Unit) {
    val colors = IxvilinTheme.colors
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bgBase)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the later weight(1f) spacer split the leftover height equally. That
        // places the icon and text block midway between the top and the buttons, and the buttons
        // sit near the bottom above the fixed 20dp gap.
        Spacer(Modifier.weight(1f))
        // Icon Box - 80x80
        Box(
            Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(colors.brandFill.copy(alpha = 0.9f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Filled.CheckCircle, null, Modifier.size(32.dp), tint = colors.brandInk)
        }
        Spacer(Modifier.height(24.dp))
        IxvilinDisplayTitle("Before you start")
        Spacer(Modifier.height(10.dp))
        Text(
            text = "I confirm I am 18 years of age or older.",
            style = IxvilinType.textSub,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.weight(1f))
        // The enabled argument is omitted, so it defaults to true and the confirm button is always
        // tappable.
        PrimaryButton(label = "I confirm", onClick = onConfirm)
        TextButton(
            onClick = onSignOut,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
        ) {
            Text("Sign out", style = IxvilinType.textSubEmphasis, color = colors.textSecondary)
        }
        Spacer(Modifier.height(20.dp))
    }
}

/** Full-width filled button; dimmed and not clickable when disabled. */
@Composable
fun PrimaryButton(label: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = IxvilinTheme.colors
    // The caller's modifier comes first, and the sizing, clipping and click handling are chained
    // after it. Clip precedes background and clickable, so both the fill and the press ripple
    // follow the rounded corners.
    Box(
        modifier
            .fillMaxWidth()
            .height(IxvilinMetrics.buttonMinHeight)
            .clip(RoundedCornerShape(IxvilinRadius.button))
            .background(colors.brandFill.copy(alpha = if (enabled) 1f else 0.5f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label uses the same alpha as the fill (1 or 0.5), so the whole button dims together.
        IxvilinSectionLabel(label, color = colors.brandInk.copy(alpha = if (enabled) 1f else 0.5f))
    }
}
