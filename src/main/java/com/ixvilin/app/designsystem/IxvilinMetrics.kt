/*
 * Fixed dp sizes for buttons, the tab bar, card padding, crest icons and hairline strokes.
 */
package com.ixvilin.app.designsystem

import androidx.compose.ui.unit.dp

/**
 * Fixed component metrics and touch-target sizes.
 */
object IxvilinMetrics {
    val buttonMinHeight = 52.dp
    /**
     * At 52 dp, buttonMinHeight already exceeds this 44 dp floor.
     */
    val minTouchTarget = 44.dp
    val tabBarHeight = 58.dp
    val cardPaddingVertical = 11.dp
    val cardPaddingHorizontal = 12.dp
    val crestMinSize = 20.dp
    val crestMapSize = 28.dp
    val hairlineWidth = 1.dp
}
