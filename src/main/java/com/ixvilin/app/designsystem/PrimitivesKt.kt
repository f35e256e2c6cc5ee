@file:JvmName("PrimitivesKt")

package com.ixvilin.app.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Renders a [Color] as a six-digit `#RRGGBB` string.
 *
 * Alpha is dropped.
 */
internal fun Color.toHex(): String = "#%06X".format(toArgb() and 0xFFFFFF)
