/*
 * Defines the two fixed palettes, light and dark, by filling every IxvilinColors role from
 * Primitives. Translucent roles are made by copying a primitive with a new alpha.
 */
@file:JvmName("IxvilinColorsKt")

package com.ixvilin.app.designsystem

/**
 * bgMaterial uses alpha 0.94 and brandWash uses 0.12. brandOnSurface and brandFill come from
 * different ember steps, 700 and 600.
 */
val LightColors = IxvilinColors(
    isDark = false,
    bgBase = Primitives.cool850,
    bgSurface = Primitives.warm100,
    bgRaised = Primitives.warm200,
    bgMaterial = Primitives.warm100.copy(alpha = 0.94f),
    lineHairline = Primitives.warm300,
    lineStrong = Primitives.warm400,
    textPrimary = Primitives.ink900,
    textSecondary = Primitives.ink700,
    textTertiary = Primitives.ink500,
    brandOnSurface = Primitives.ember700,
    brandFill = Primitives.ember600,
    brandInk = Primitives.emberPaper,
    brandWash = Primitives.ember600.copy(alpha = 0.12f),
    statusSuccess = Primitives.jade500,
    statusWarn = Primitives.amber500,
    statusDanger = Primitives.crim500,
    destructiveInk = Primitives.pureWhite,
)

/**
 * Unlike the light palette, brandOnSurface and brandFill share ember500, so brand text and brand
 * fills match. brandWash is also stronger here, at alpha 0.15.
 */
val DarkColors = IxvilinColors(
    isDark = true,
    bgBase = Primitives.cool50,
    bgSurface = Primitives.warm900,
    bgRaised = Primitives.warm800,
    bgMaterial = Primitives.warm900.copy(alpha = 0.94f),
    lineHairline = Primitives.warm700,
    lineStrong = Primitives.warm600,
    textPrimary = Primitives.bone100,
    textSecondary = Primitives.bone300,
    textTertiary = Primitives.bone500,
    brandOnSurface = Primitives.ember500,
    brandFill = Primitives.ember500,
    brandInk = Primitives.emberInk,
    brandWash = Primitives.ember500.copy(alpha = 0.15f),
    statusSuccess = Primitives.jade400,
    statusWarn = Primitives.amber400,
    statusDanger = Primitives.crim400,
    destructiveInk = Primitives.crimInk,
)
