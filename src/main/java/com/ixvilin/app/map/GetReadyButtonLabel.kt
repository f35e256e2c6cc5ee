/*
 * Provides fixed content reading "Get ready" in IxvilinType's sub-emphasis text style.
 */
package com.ixvilin.app.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixvilin.app.designsystem.IxvilinType

/**
 * Has the RowScope receiver type of a Material3 button's content slot, so it can be passed there
 * directly.
 */
internal val getReadyButtonLabel: @Composable RowScope.() -> Unit = { Text("Get ready", style = IxvilinType.textSubEmphasis) }
