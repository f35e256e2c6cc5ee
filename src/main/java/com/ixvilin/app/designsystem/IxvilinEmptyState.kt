/*
 * Fills the available space with a vertically centered title over a message, both center-aligned.
 * Colors come from the palette provided by IxvilinTheme; outside any provider, LocalIxvilinColors
 * falls back to LightColors.
 */
package com.ixvilin.app.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
fun IxvilinEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier
) {
    val c = IxvilinTheme.colors
    // spacedBy with CenterVertically leaves a 12 dp gap between the two texts and centers the pair
    // inside the column's 24 dp padding.
    Column(
        modifier
            .fillMaxSize()
            .padding(IxvilinSpace.lg),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = c.textPrimary, style = IxvilinType.displaySection, textAlign = TextAlign.Center)
        Text(message, color = c.textSecondary, style = IxvilinType.textSub, textAlign = TextAlign.Center)
    }
}
