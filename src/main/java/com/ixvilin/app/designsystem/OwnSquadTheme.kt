package com.ixvilin.app.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The colours an own-squad surface draws itself in, derived from one [Tincture]
 * instead of a choice at every use site.
 */
internal data class OwnSquadTheme(
    /** The squad's own tincture. */
    val tincture: Tincture,
) {
    /** The fill hatch of [tincture]. */
    val hatch: TinctureHatch
        get() = tincture.hatch

    /** The colour the user's own run trace is drawn in; the same for every tincture. */
    val trace: Color
        get() = MapColors.ownTrace

    /** The paint every overlay of the squad draws in. */
    val fill: Color
        /**
         * An own tincture takes the theme's brand colours, so it follows IxvilinTheme. Any other
         * tincture paints with its fixed on-dark-map colour.
         */
        @Composable get() = if (tincture.isOwn) IxvilinTheme.colors.brandFill else tincture.onDarkMap

    /** The ink drawn on top of [fill]. */
    val ink: Color
        @Composable get() = if (tincture.isOwn) IxvilinTheme.colors.brandInk else IxvilinTheme.colors.bgBase

    /** A pale version of [fill] for earned cells. */
    val wash: Color
        @Composable get() = if (tincture.isOwn) IxvilinTheme.colors.brandWash else tincture.onDarkMap.copy(alpha = 0.15f)

    companion object {
        val own: OwnSquadTheme = OwnSquadTheme(Tincture.Ember)

        val unowned: OwnSquadTheme = OwnSquadTheme(Tincture.Argent)
    }
}
