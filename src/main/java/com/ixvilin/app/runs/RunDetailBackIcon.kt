/*
 * Draws the run detail back arrow; the auto-mirrored variant flips direction in right-to-left
 * layouts, and screen readers announce "Back".
 */
package com.ixvilin.app.runs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun RunDetailBackIcon() {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}
