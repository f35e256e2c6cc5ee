package com.ixvilin.app.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Read the Ixvilin tokens from a composable: `IxvilinTheme.colors`.
 */
object IxvilinTheme {
    /**
     * Readable only during composition. Callers recompose when LocalIxvilinColors changes.
     */
    val colors: IxvilinColors
        @Composable get() = LocalIxvilinColors.current
}

/** Active semantic palette. */
val LocalIxvilinColors: ProvidableCompositionLocal<IxvilinColors> = staticCompositionLocalOf { LightColors }

/**
 * App theme. Provides the semantic palette through a CompositionLocal and keeps
 * MaterialTheme wired underneath with the matching color scheme and typography.
 */
@Composable
fun IxvilinTheme(
    appearance: Appearance = Appearance.System,
    content: @Composable () -> Unit,
) {
    // System reads the device setting and recomposes when it changes; Light and Dark ignore it.
    val dark = when (appearance) {
        Appearance.System -> isSystemInDarkTheme()
        Appearance.Light -> false
        Appearance.Dark -> true
    }
    // Both the semantic palette and the Material scheme come from this one choice, so custom and
    // stock widgets always agree.
    ProvideColors(if (dark) DarkColors else LightColors, content)
}

/**
 * Pins the dark palette regardless of system appearance.
 */
@Composable
fun MapDarkTheme(content: @Composable () -> Unit) {
    // Nested inside IxvilinTheme, this innermost provider wins for its subtree only; screens outside
    // it keep the app appearance.
    ProvideColors(DarkColors, content)
}

@Composable
private fun ProvideColors(scheme: IxvilinColors, content: @Composable () -> Unit) {
    // LocalIxvilinColors is a static local, so swapping the palette recomposes the whole subtree
    // beneath rather than just the readers.
    CompositionLocalProvider(
        LocalIxvilinColors provides scheme,
        content = {
            MaterialTheme(
                colorScheme = materialScheme(scheme),
                typography = IxvilinType.material,
                content = content,
            )
        },
    )
}

/**
 * Maps the semantic palette onto Material 3's roles so stock widgets inherit it.
 * Seeded from a dark/light base, then overridden with the semantic values.
 * primary = brandFill while onPrimary = brandInk for text on the fill.
 */
private fun materialScheme(c: IxvilinColors): ColorScheme = (if (c.isDark) darkColorScheme() else lightColorScheme()).copy(
    primary = c.brandFill,
    onPrimary = c.brandInk,
    primaryContainer = c.brandWash,
    onPrimaryContainer = c.brandOnSurface,
    secondary = c.textSecondary,
    onSecondary = c.bgBase,
    error = c.statusDanger,
    onError = c.destructiveInk,
    background = c.bgBase,
    onBackground = c.textPrimary,
    surface = c.bgSurface,
    onSurface = c.textPrimary,
    surfaceVariant = c.bgRaised,
    onSurfaceVariant = c.textSecondary,
    outline = c.lineStrong,
    outlineVariant = c.lineHairline,
    surfaceContainerHighest = c.bgRaised,
    surfaceContainerHigh = c.bgSurface,
    surfaceContainerLow = c.bgRaised,
    surfaceContainerLowest = c.bgSurface,
    surfaceDim = c.bgBase,
)
