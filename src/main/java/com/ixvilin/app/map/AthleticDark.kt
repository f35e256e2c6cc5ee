/*
 * Collects the dark map style's fixed colors, widths, dash patterns and opacities, plus stateless
 * functions that map a heat percentage or an animation age in seconds to an opacity or stroke
 * width. Each celebration curve pulses with period celebrationBlinkSeconds and damps that pulse
 * through progress t = age / duration clamped to 0..1. Once the duration passes, each curve
 * settles on a constant.
 */
package com.ixvilin.app.map

import com.ixvilin.app.designsystem.MapColors
import com.ixvilin.app.designsystem.Tincture
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min

/**
 * Shared "athletic dark" map styling: colors, stroke widths, opacities and animation curves.
 */
object AthleticDark {
    // Street lines.
    val streetLine = MapColors.mapBlockBorder
    const val streetLineWidth = 0.75f

    // Claimed blocks.
    const val claimedFillOpacity = 0.72
    const val claimedStrokeWidth = 3.0f
    const val recapClaimedStrokeWidth = 1.5f
    const val arcMergeSuspendFraction = 0.95

    const val arcGapCloseMeters = 8.0

    // Raw route rendering.
    const val traceStrokeWidth = 4.0f
    const val coveredArcStrokeWidth = 5.0f
    const val coveredArcCasedWidth = 8.0f
    const val coveredArcCasingWidth = 1.5f
    const val arcMinDrawMeters = 3.0

    const val heldStrokeWidth = 1.5f

    // Contested blocks.
    const val contestedStrokeWidth = 2.0f
    const val contestedOutlineStrokeWidth = 2.5f
    val contestedDashPattern = listOf(8.0f, 4.0f)

    // Pending claim.
    const val pendingClaimFillOpacity = 0.2f
    const val pendingClaimStrokeOpacity = 0.9f
    const val pendingClaimStrokeWidth = 2.0f
    val pendingClaimDashPattern = listOf(2.5f, 3.5f)

    // Recap touched blocks.
    const val recapTouchedFillOpacity = 0.0
    const val recapTouchedStrokeOpacity = 0.6
    const val recapTouchedStrokeWidth = 1.0f

    // Recap held blocks and trace halo.
    const val recapHeldHatchOpacity = 0.72
    const val recapTraceHaloWidth = 8.0f
    const val recapTraceHaloOpacity = 0.55

    // Block capture celebration.
    const val celebrationSeconds = 4.0
    const val celebrationBlinkSeconds = 0.55

    // Contest celebration.
    const val contestCelebrationSeconds = 2.2

    val coveredArcColor = MapColors.ownTrace
    val coveredArcCasingColor = MapColors.mapBackdrop

    /** Fill opacity ramps with heat, capped at 80 %. */
    fun fillOpacity(heatPercent: Double): Double {
        val heat = heatPercent.coerceIn(0.0, 100.0)
        // Heat of zero or below gives 0.04, just under the 0.05 that any positive heat starts
        // from.
        if (heat <= 0.0) return 0.04
        // Heat 40 gives t = 0.5 and an opacity of 0.21, while heat of 80 and above saturates at
        // 0.37.
        val t = min(heat, 80.0) / 80.0
        return 0.05 + 0.32 * t
    }

    /**
     * At age 0 the sum is 0.3 + 0.72 + 0.12 = 1.14, which is clamped to 0.98; from 4 s on, the
     * pulse and fade terms vanish, leaving 0.72.
     */
    fun celebrationFillOpacity(age: Double): Double {
        val t = (age / celebrationSeconds).coerceIn(0.0, 1.0)
        val pulse = cos(2.0 * PI * age / celebrationBlinkSeconds)
        val dim = (1.0 - t * t) * 0.3 * pulse
        return (dim + 0.72 + (1.0 - t) * 0.12).coerceIn(0.20, 0.98)
    }

    /**
     * Narrows linearly from 6 at age 0 to 3, and stays at 3 from 4 s on.
     */
    fun celebrationStrokeWidth(age: Double): Float {
        val t = (age / celebrationSeconds).coerceIn(0.0, 1.0)
        return (3.0 * (1.0 - t)).toFloat() + 3.0f
    }

    private fun contestProgress(age: Double): Double =
        (age / contestCelebrationSeconds).coerceIn(0.0, 1.0)

    /**
     * Starts fully opaque, dips to about 0.41 at age 0.275 where urgent peaks, and holds 1.0 after
     * 2.2 s.
     */
    fun contestCelebrationOutlineOpacity(age: Double): Double {
        val t = contestProgress(age)
        val urgent = 0.5 - 0.5 * cos(2.0 * PI * age / celebrationBlinkSeconds)
        return 1.0 - (1.0 - t * t) * 0.6 * urgent
    }

    /**
     * The sign of the cosine is flipped against the outline, so the bars pulse in opposite phase:
     * 0.90 at age 0, settling at 0.35.
     */
    fun contestCelebrationBarsOpacity(age: Double): Double {
        val t = contestProgress(age)
        val urgent = 0.5 + 0.5 * cos(2.0 * PI * age / celebrationBlinkSeconds)
        return 0.35 + 0.55 * (1.0 - t * t) * urgent
    }

    /**
     * Gives 5.5 at age 0, narrowing linearly to 2.5 at contestCelebrationSeconds.
     */
    fun contestCelebrationStrokeWidth(age: Double): Float {
        val t = contestProgress(age)
        return (3.0 * (1.0 - t)).toFloat() + 2.5f
    }

    val glowColor = Tincture.Ember.onDarkMap

    // Three glow bands: widths, offsets and relative alpha.
    val glowBandWidthsPoints = listOf(5.0f, 6f, 8f)
    val glowBandOffsetsPoints = listOf(6.5f, 12f, 19f)
    val glowBandAlphaScale = listOf(1.0, 0.5, 0.22)

    /**
     * Unlike fillOpacity there is no zero-heat case: heat 0 gives 0.07, rising to 0.285 at 80 and
     * above.
     */
    fun glowPeakOpacity(heatPercent: Double): Double {
        val heat = heatPercent.coerceIn(0.0, 100.0)
        val t = min(heat, 80.0) / 80.0
        return 0.07 + 0.215 * t
    }
}
