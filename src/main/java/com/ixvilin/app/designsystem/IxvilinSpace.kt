/*
 * Spacing scale in dp, from hair at 2 to xxl at 48, used for padding and gaps.
 */
package com.ixvilin.app.designsystem

import androidx.compose.ui.unit.dp

/**
 * Spacing scale.
 */
object IxvilinSpace {
    val hair = 2.dp
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 48.dp
}
