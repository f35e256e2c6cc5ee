/*
 * Holds one theme's semantic color roles as constructor values and derives the rest from them.
 * Badge triplets tint a single status or brand hue, and alias getters forward to existing roles,
 * so changing a constructor value also changes every color derived from it.
 */
package com.ixvilin.app.designsystem

import androidx.compose.ui.graphics.Color

/**
 * The semantic color roles, sourced from [Primitives].
 */
class IxvilinColors(
    val isDark: Boolean,
    val bgBase: Color,

    val bgSurface: Color,
    val bgRaised: Color,
    /** Translucent surface fill (0.94 alpha). */
    val bgMaterial: Color,

    val lineHairline: Color,
    val lineStrong: Color,

    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,

    val brandOnSurface: Color,
    val brandFill: Color,
    val brandInk: Color,
    val brandWash: Color,

    val statusSuccess: Color,
    val statusWarn: Color,
    val statusDanger: Color,
    val destructiveInk: Color,
) {
    /**
     * Derives all three badge colors from one hue. Background gets alpha 0.13 and border gets
     * alpha 0.38, replacing the hue's own alpha, while ink keeps the hue unchanged.
     */
    class Badge(val hue: Color) {
        val background: Color get() = hue.copy(alpha = 0.13f)
        val border: Color get() = hue.copy(alpha = 0.38f)
        val ink: Color get() = hue
    }

    /**
     * These are getters, so each access builds a new Badge from the current role.
     */
    val badgeSuccess: Badge get() = Badge(statusSuccess)
    val badgeWarn: Badge get() = Badge(statusWarn)
    val badgeDanger: Badge get() = Badge(statusDanger)
    /** Contested = warn hue. */
    val badgeContested: Badge get() = Badge(statusWarn)
    /**
     * Uses brandFill rather than brandOnSurface, so in LightColors an own badge tints ember600,
     * not the ember700 brand text.
     */
    val badgeOwn: Badge get() = Badge(brandFill)

    /** Shorter names some screens use for the roles above. */
    val accent: Color get() = brandOnSurface
    /**
     * All four brand aliases resolve to brandOnSurface, never brandFill.
     */
    val brand: Color get() = brandOnSurface
    val brandText: Color get() = brandOnSurface
    val brandAccent: Color get() = brandOnSurface
    val danger: Color get() = statusDanger
    /**
     * Disabled text shares textTertiary, so the two cannot differ unless this getter changes.
     */
    val textDisabled: Color get() = textTertiary
    /** Text on a [danger] fill. */
    val textInverse: Color get() = destructiveInk
}
