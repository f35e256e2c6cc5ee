/*
 * Shows a full-screen boot view: the app name, a tagline and a spinning progress indicator,
 * stacked and centered on the theme's base background.
 */
package com.ixvilin.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType

/**
 * Splash-equivalent boot screen.
 */
@Composable
fun LaunchScreen() {
    val c = IxvilinTheme.colors
    // spacedBy with CenterVertically puts 24dp between the three children and centers the whole
    // group vertically instead of pinning it to the top.
    Column(
        modifier = Modifier.fillMaxSize().background(c.bgBase),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("IXVILIN", style = IxvilinType.metricHero.copy(letterSpacing = 4.sp), color = c.textPrimary)
        Text("Your city is the map", style = IxvilinType.textSubEmphasis.copy(letterSpacing = 1.sp), color = c.textSecondary)
        // With no progress value the indicator spins indefinitely; its top padding adds 8dp beyond
        // the column's 24dp spacing.
        CircularProgressIndicator(
            color = c.brandFill,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
