package com.ixvilin.app.designsystem

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.min

/**
 * IXVILIN type system. Three families, each with a distinct role:
 *
 *  - Metric (extra-condensed): stats, counts and big numerals
 *  - Display (condensed): section titles and compact labels
 *  - Text (sans): UI copy and prose
 */
object IxvilinType {
    /** Metric tokens — the hero, large and medium stat numerals. */
    val metricHero = metric(46)
    val metricLarge = metric(30)
    val metricMedium = metric(21)

    // Display — section / alert titles (condensed bold, tracked).
    val displayTitle = display(FontWeight.Bold, 27, 0.02.em)
    /**
     * Tracking in em scales with the size. At 19sp, 0.13em is about 2.5sp between letters.
     */
    val displaySection = display(FontWeight.Bold, 19, 0.13.em)
    // Condensed label with heavy tracking.
    val labelMicro = display(FontWeight.SemiBold, 10, 0.17.em)

    // Sans — body copy.
    val textBody = text(17)
    val textSub = text(15)
    val textFoot = text(13)
    /**
     * This is the same 15sp as textSub, so titleMedium, titleSmall and labelLarge line up with
     * bodyMedium and differ only in weight.
     */
    val textSubEmphasis = text(15, FontWeight.SemiBold)
    val textBodyEmphasis = text(17, FontWeight.SemiBold)
    /** Shorter names some screens use: the Material button role (labelLarge) and the caps label (labelSmall). */
    val buttonLabel = textSubEmphasis
    val textEmphasis = textSubEmphasis
    val labelCaps = labelMicro

    /**
     * Material3 Typography mapping. The display scale is the metric family; the
     * headline scale is the condensed display family; the rest is sans text.
     */
    val material = Typography(
        // Metric numerals.
        displayLarge = metricHero,
        displayMedium = metricLarge,
        displaySmall = metricMedium,
        // Display — section / alert titles.
        headlineLarge = displayTitle,
        headlineMedium = displayTitle,
        headlineSmall = displaySection,
        titleLarge = displaySection,
        titleMedium = textSubEmphasis,
        titleSmall = textSubEmphasis,
        // Sans — body copy.
        bodyLarge = textBody,
        bodyMedium = textSub,
        bodySmall = textFoot,
        labelLarge = textSubEmphasis,
        labelMedium = textFoot,
        labelSmall = labelMicro,
    )

    /**
     * "tnum" selects tabular figures, so every digit has the same width and counters don't shift
     * sideways as values change.
     */
    private fun metric(sizeSp: Int) = TextStyle(
        fontFamily = IxvilinFont.extraCondensed,
        fontWeight = FontWeight.Bold,
        fontSize = sizeSp.sp,
        fontFeatureSettings = "tnum",
    )

    /**
     * Weight defaults to Normal. Only the Emphasis styles override it here.
     */
    private fun text(sizeSp: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
        fontFamily = IxvilinFont.sans,
        fontWeight = weight,
        fontSize = sizeSp.sp,
    )

    /**
     * Pass letterSpacing in em, not sp, so it keeps its proportion if the size changes.
     */
    private fun display(weight: FontWeight, sizeSp: Int, letterSpacing: TextUnit) = TextStyle(
        fontFamily = IxvilinFont.condensed,
        fontWeight = weight,
        fontSize = sizeSp.sp,
        letterSpacing = letterSpacing,
    )
}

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
