/*
 * Lays out the inside of the share-diagnostics control: a small share icon followed by its label.
 * As a RowScope extension, it can only be called within a Row-like scope, which places the two
 * side by side.
 */
package com.ixvilin.app.runs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinType

@Composable
internal fun RowScope.RunDetailShareContent() {
    // The icon has no content description because the text beside it already names the action, so
    // a screen reader won't announce it twice.
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    // The start padding keeps the label apart from the 16dp icon.
    Text(
        text = "Share run diagnostics",
        modifier = Modifier.padding(start = IxvilinSpace.xs),
        style = IxvilinType.textSubEmphasis,
    )
}
