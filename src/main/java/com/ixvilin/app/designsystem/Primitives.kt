/*
 * Holds the design system's raw palette as fixed Color constants grouped by hue family, with no
 * logic and no mutable state. Each value is built once, when the object is first used, and is only
 * read after that. Every literal here starts with alpha byte FF, so all of these colours are fully
 * opaque, and Color.toHex, which drops alpha, loses nothing when it prints them.
 */
package com.ixvilin.app.designsystem

import androidx.compose.ui.graphics.Color

/**
 * The raw colour palette of the design system.
 *
 * `pureWhite` names the literal here rather than at the call sites that need it.
 */
internal object Primitives {
    /**
     * Color(Long) reads each literal as 0xAARRGGBB: the two hex digits after 0x are alpha, and the
     * last six are the red, green and blue bytes that toHex prints.
     */
    val cool50: Color = Color(0xFF0E1013)
    val cool850: Color = Color(0xFFE5E7EA)

    val warm900: Color = Color(0xFF1C1A17)
    val warm800: Color = Color(0xFF262320)
    val warm700: Color = Color(0xFF332F2A)
    val warm600: Color = Color(0xFF48423B)

    val warm100: Color = Color(0xFFF0EDE7)
    val warm200: Color = Color(0xFFDFDAD2)
    val warm300: Color = Color(0xFFCFC9C0)
    val warm400: Color = Color(0xFFB3ACA1)

    val ink900: Color = Color(0xFF1A1815)
    val ink700: Color = Color(0xFF474139)
    val ink500: Color = Color(0xFF615B52)

    val bone100: Color = Color(0xFFF0EDE8)
    val bone300: Color = Color(0xFFB8B1A8)
    val bone500: Color = Color(0xFF928B81)

    // ── ember ────────────────────────────────────────────────────────────
    val ember500: Color = Color(0xFFFF6B1A)
    val ember600: Color = Color(0xFFC2410C)
    val ember700: Color = Color(0xFFA83B06)

    val emberInk: Color = Color(0xFF1A0E05)
    val emberPaper: Color = Color(0xFFFFF6F0)
    val emberTrace: Color = Color(0xFFFF8A45)
    val emberTraceWeak: Color = Color(0xFFB4632F)

    // ── jade ─────────────────────────────────────────────────────────────
    val jade400: Color = Color(0xFF3ED88A)
    val jade500: Color = Color(0xFF159B66)

    // ── amber ────────────────────────────────────────────────────────────
    val amber400: Color = Color(0xFFFFDE47)
    val amber500: Color = Color(0xFF8A5D00)

    // ── crimson ──────────────────────────────────────────────────────────
    val crim400: Color = Color(0xFFFF8F97)
    val crim500: Color = Color(0xFFB3202E)
    val crimInk: Color = Color(0xFF1A0406)

    // ── tinctures ────────────────────────────────────────────────────────
    val azure400: Color = Color(0xFF5C7CF5)
    val azure700: Color = Color(0xFF2F4FD6)
    val celeste400: Color = Color(0xFF2FCFE0)
    val celeste700: Color = Color(0xFF0E8FA6)
    val murrey400: Color = Color(0xFFF04E9C)
    val murrey700: Color = Color(0xFFD11E77)

    val argent400: Color = Color(0xFFC9D4E0)
    val argent700: Color = Color(0xFF7A8490)

    // ── the map ──────────────────────────────────────────────────────────
    val mapBackdrop: Color = Color(0xFF1C2031)
    /**
     * These map entries are plain opaque literals; any translucency a map layer needs has to come
     * from a copy(alpha = …) at the use site, as OwnSquadTheme.wash does for tinctures.
     */
    val mapBaseGround: Color = Color(0xFF3E4460)
    val mapBlockBorder: Color = Color(0xFF848D99)

    // ── the crest ────────────────────────────────────────────────────────
    val crestStroke: Color = Color(0xFF0B0D10)
    val crestOr: Color = Color(0xFFE8B93C)
    /**
     * Traced through toHex, 0xFFFFFFFF masked with 0xFFFFFF gives 0xFFFFFF, which prints as
     * "#FFFFFF".
     */
    val pureWhite: Color = Color(0xFFFFFFFF)
}
