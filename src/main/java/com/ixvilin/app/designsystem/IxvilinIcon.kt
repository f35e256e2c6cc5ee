package com.ixvilin.app.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.RenderVectorGroup
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide

/** The app's named icons (Lucide names), by name. */
private val icons: Map<String, ImageVector> = mapOf(
    "arrow-left" to Lucide.ArrowLeft,
)

/**
 * The icon called [name], drawn at [size] dp in [tint] ([Color.Unspecified] keeps the icon's own
 * colours, so the hosting `Icon` tints it).
 */
@Composable
fun IxvilinIcon(name: String, size: Int, tint: Color): Painter {
    val icon = icons[name] ?: error("No icon named $name")
    return rememberVectorPainter(
        defaultWidth = size.dp,
        defaultHeight = size.dp,
        viewportWidth = icon.viewportWidth,
        viewportHeight = icon.viewportHeight,
        name = icon.name,
        tintColor = tint,
        autoMirror = icon.autoMirror,
    ) { _, _ -> RenderVectorGroup(icon.root) }
}
