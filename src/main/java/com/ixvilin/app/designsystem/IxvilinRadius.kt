/*
 * Corner radii in dp, from 8 for small elements to 22 for sheets.
 */
package com.ixvilin.app.designsystem

import androidx.compose.ui.unit.dp

/**
 * Corner radii.
 */
object IxvilinRadius {
    val small = 8.dp
    val card = 14.dp
    val button = 15.dp
    val sheet = 22.dp
}
