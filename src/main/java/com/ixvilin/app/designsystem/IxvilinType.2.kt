package com.ixvilin.app.designsystem

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import java.util.Locale
import kotlin.math.min

/**
 * The shared section label. The text is uppercased with [Locale.ROOT] and set in
 * [IxvilinType.displaySection].
 */
@Composable
fun IxvilinSectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = IxvilinTheme.colors.textPrimary,
) {
    // Locale.ROOT makes the uppercasing the same on every device. Under a Turkish locale, for
    // example, "i" would otherwise become a dotted capital İ.
    Text(
        text = text.uppercase(Locale.ROOT),
        modifier = modifier,
        color = color,
        style = IxvilinType.displaySection,
    )
}

/**
 * The compact all-caps label under a row or field. The text is uppercased with
 * [Locale.ROOT] and set in [IxvilinType.labelMicro].
 */
@Composable
fun IxvilinMicroLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = IxvilinTheme.colors.textSecondary,
) {
    Text(
        text = text.uppercase(Locale.ROOT),
        modifier = modifier,
        color = color,
        style = IxvilinType.labelMicro,
    )
}

/**
 * A large all-caps title. The text is uppercased with [Locale.ROOT] and set in
 * [IxvilinType.displayTitle].
 */
@Composable
fun IxvilinDisplayTitle(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = IxvilinTheme.colors.textPrimary,
) {
    Text(
        text = text.uppercase(Locale.ROOT),
        modifier = modifier,
        color = color,
        style = IxvilinType.displayTitle,
    )
}

/**
 * Clamp the density's font scale so `.sp` stops growing past 1.235 for [content].
 * `.dp` values are untouched.
 */
@Composable
fun HudTypeClamp(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // Only the font scale is capped and density passes through, so dp sizes match the parent.
    // Scales at or below 1.235 are unchanged. At a system scale of 1.5, 16.sp renders as about
    // 19.8dp instead of 24dp.
    CompositionLocalProvider(
        LocalDensity provides
            Density(
                density = density.density,
                fontScale = min(density.fontScale, 1.235f),
            ),
    ) {
        content()
    }
}
