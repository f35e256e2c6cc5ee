/*
 * Renders a centered, full-screen column shown when boot fails, with the error's text and a Retry
 * button that forwards to the caller's onRetry. The screen holds no state of its own. Every color
 * comes from IxvilinTheme.colors and every text style from IxvilinType.
 */
package com.ixvilin.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType

/**
 * Full-screen boot failure surface showing the error message and a retry
 * action.
 */
@Composable
fun BootErrorScreen(error: Throwable, onRetry: () -> Unit) {
    val c = IxvilinTheme.colors
    // Combining spacedBy with CenterVertically puts 20 dp between children and centers the whole
    // group in the available height, instead of stacking it from the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bgBase)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes accessibility services skip the icon, so the title text
        // alone carries the meaning.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = c.statusWarn,
            modifier = Modifier.size(44.dp),
        )
        Text(
            text = "Couldn't start IXVILIN",
            style = IxvilinType.displaySection,
            color = c.textPrimary,
        )
        // localizedMessage can be null, for example for an exception built without a message. In
        // that case toString still gives at least the exception's class name.
        Text(
            text = error.localizedMessage ?: error.toString(),
            style = IxvilinType.textSub,
            color = c.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 32.dp),
        )
        // widthIn keeps the button at least 160 dp wide despite the short label. Its 8 dp top
        // padding adds to the 20 dp column spacing.
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = c.brandFill,
                contentColor = c.brandInk,
            ),
            modifier = Modifier
                .padding(top = 8.dp)
                .widthIn(min = 160.dp),
        ) { Text("Retry") }
        // The same fixed note is shown whatever the error is.
        Text(
            text = "Working offline. Some features unavailable.",
            style = IxvilinType.labelMicro,
            color = c.textTertiary,
        )
    }
}
