package com.ixvilin.app.runs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.ui.graphics.vector.ImageVector

/** Glyphs of the Runs screens. */
object RunGlyph {
    /** A runner, marking a run row. */
    val run: ImageVector get() = Icons.AutoMirrored.Filled.DirectionsRun
}
