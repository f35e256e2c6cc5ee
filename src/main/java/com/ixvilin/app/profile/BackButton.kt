/*
 * Draws a back-arrow icon button that calls the supplied onBack callback when pressed and keeps no
 * state of its own.
 */
package com.ixvilin.app.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinIcon

internal class BackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
                // The icon is requested at size 20 to match its 20.dp layout size, and the Back
                // description labels it for screen readers.
                Icon(
                    IxvilinIcon(
                        name = "arrow-left",
                        size = 20,
                        tint = Color.Unspecified,
                    ),
                    contentDescription = "Back",
                    modifier = Modifier.size(20.dp),
                )
        }
    }
}
