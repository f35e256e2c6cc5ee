package com.ixvilin.app.designsystem

import androidx.compose.runtime.Composable

/**
 * Read the Ixvilin tokens from a composable: `IxvilinTheme.colors`.
 */
object IxvilinTheme {
    /**
     * Readable only during composition. Callers recompose when LocalIxvilinColors changes.
     */
    val colors: IxvilinColors
        @Composable get() = LocalIxvilinColors.current
}
