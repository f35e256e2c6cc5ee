/*
 * Provides fixed content reading "Run to defend", in the same text style as the "Get ready" label.
 */
package com.ixvilin.app.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixvilin.app.designsystem.IxvilinType

/**
 * Kept as a shared lambda value, so callers pass it in rather than writing the Text inline.
 */
internal val runToDefendButtonLabel: @Composable RowScope.() -> Unit = { Text("Run to defend", style = IxvilinType.textSubEmphasis) }
