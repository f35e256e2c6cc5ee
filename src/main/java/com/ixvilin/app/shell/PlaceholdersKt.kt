/*
 * Composes a full-size box in the theme's base color whose only child, centered, is an empty state
 * carrying the caller's title.
 */
package com.ixvilin.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixvilin.app.designsystem.IxvilinEmptyState
import com.ixvilin.app.designsystem.IxvilinTheme

/** Placeholder screen: a full-size background with a centered empty state. */
@Composable
fun PlaceholderScreen(title: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(IxvilinTheme.colors.bgBase),
        contentAlignment = Alignment.Center,
    ) {
        // The message text is fixed, so every screen built with this differs only by its title.
        IxvilinEmptyState(title = title, message = "Coming with the next integration pass.")
    }
}
