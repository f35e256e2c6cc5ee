/*
 * Immutable badge record carrying a title, an icon, a tint category and whether it is unlocked.
 */
package com.ixvilin.app.profile

import androidx.compose.ui.graphics.vector.ImageVector

data class Badge(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val tint: Tint,
    val unlocked: Boolean,
) {
    enum class Tint { Own, Contested, Streak, Defense, Locked }
}
