package com.ixvilin.app.designsystem

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Gradient scrims for legible content over the map.
 */
object IxvilinScrim {
    /** Top scrim: strong at the top, fading to clear at the bottom. */
    fun top(base: Color): Brush = Brush.verticalGradient(
        listOf(
            base.copy(alpha = 0.82f),
            base.copy(alpha = 0.60f),
            Color.Transparent,
        )
    )

    /** Bottom scrim: clear at the top, strong at the bottom. */
    fun bottom(base: Color): Brush = Brush.verticalGradient(
        listOf(
            Color.Transparent,
            base.copy(alpha = 0.60f),
            base.copy(alpha = 0.82f),
        )
    )
}
