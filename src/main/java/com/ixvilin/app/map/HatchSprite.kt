package com.ixvilin.app.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.graphics.toArgb
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.designsystem.TinctureHatch
import com.ixvilin.app.designsystem.DarkColors
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * A square hatch tile for an idle block fill. The bitmap density is chosen so
 * that one pattern period maps to [pitchPt] points.
 */
internal data class HatchSprite(
    val name: String,
    val hatch: TinctureHatch,
    val argb: Int,
    val sidePx: Int,
    // Number of pattern periods across the tile side (measured along the
    // diagonal for the angled hatches).
    val periods: Int,
    // Bar thickness (or dot diameter for stipple) in tile pixels.
    val barPx: Float,
    val pitchPt: Float,
) {
    /**
     * Diagonal bars are spaced so the pattern still repeats every side/periods pixels along each
     * axis. For example, 256/(6·√2) ≈ 30.17 px, and 30.17·√2 ≈ 42.67 = 256/6, so the tile wraps
     * without a seam.
     */
    val periodPx: Float
        get() = if (isDiagonal()) {
            (sidePx.toFloat() / (periods.toFloat() * kotlin.math.sqrt(2f)))
        } else {
            sidePx.toFloat() / periods.toFloat()
        }
    /**
     * Pixels per point. For example, 32 px / 7.071 ≈ 4.525.
     */
    val scale: Float get() = periodPx / pitchPt

    private fun isDiagonal(): Boolean =
        hatch == TinctureHatch.Bend || hatch == TinctureHatch.BendSinister

    /** Draws one tile of this hatch at the sprite's density. */
    fun bitmap(): Bitmap {
        val bmp = Bitmap.createBitmap(sidePx, sidePx, Bitmap.Config.ARGB_8888)
        // At 160 dpi one pixel is one dp, so density = scale·160 makes one period display as
        // pitchPt. For example, 4.525·160 → 724.
        bmp.density = (scale * 160f).toInt()
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb }
        val s = sidePx.toFloat()
        when (hatch) {
            // Draws nothing, so the tile stays fully transparent.
            TinctureHatch.Plain -> Unit
            TinctureHatch.Horizontal -> for (i in 0 until periods) {
                // Bars start at 0 and end at 7·32+15 = 239 < 256, so none are clipped at the edge.
                val y = i * periodPx
                c.drawRect(0f, y, s, y + barPx, p)
            }
            TinctureHatch.Vertical -> for (i in 0 until periods) {
                val x = i * periodPx
                c.drawRect(x, 0f, x + barPx, s, p)
            }
            TinctureHatch.Bend, TinctureHatch.BendSinister -> {
                // Vertical bars drawn on a canvas rotated about the tile centre;
                // the bars reach well past the tile so the corners stay covered.
                c.save()
                val deg = if (hatch == TinctureHatch.Bend) -45f else 45f
                val half = s / 2f
                c.rotate(deg, half, half)
                val reach = s * 2f
                val far = reach * 2f
                // With side 256 and period 30.17: reach 512, far 1024, so k runs from −17 to 34.
                val minK = -ceil(reach / periodPx).toInt()
                val maxK = ceil(far / periodPx).toInt()
                for (k in minK..maxK) {
                    val x = k * periodPx
                    c.drawRect(x, -reach, x + barPx, far, p)
                }
                c.restore()
            }
            TinctureHatch.Stipple -> {
                // two dots per cell, on the cell's main diagonal.
                val r = barPx / 2f
                for (iy in 0 until periods) for (ix in 0 until periods) {
                    for ((fx, fy) in listOf(0.25f to 0.25f, 0.75f to 0.75f)) {
                        // The dots sit at 8 and 24 px inside a 32 px cell.
                        val cx = ix * periodPx + fx * periodPx
                        val cy = iy * periodPx + fy * periodPx
                        c.drawOval(RectF(cx - r, cy - r, cx + r, cy + r), p)
                    }
                }
            }
        }
        return bmp
    }

    companion object {
        // Name of the overlay sprite for contested blocks.
        const val contestedName = "hatch-contested"

        /**
         * Lazy, so colours are resolved once, on first access.
         */
        val all: List<HatchSprite> by lazy {
            val warn = DarkColors.statusWarn
            listOf(
                HatchSprite("hatch-azure", TinctureHatch.Horizontal, Tincture.Azure.onDarkMap.toArgb(), 256, 8, 15f, 7.071f),
                HatchSprite("hatch-celeste", TinctureHatch.Vertical, Tincture.Celeste.onDarkMap.toArgb(), 256, 8, 15f, 7.071f),
                HatchSprite("hatch-vert", TinctureHatch.Bend, Tincture.Vert.onDarkMap.toArgb(), 256, 6, 14f, 7.071f),
                HatchSprite("hatch-murrey", TinctureHatch.BendSinister, Tincture.Murrey.onDarkMap.toArgb(), 256, 6, 14f, 7.071f),
                HatchSprite("hatch-ember", TinctureHatch.Stipple, Tincture.Ember.onDarkMap.toArgb(), 256, 8, 15f, 7.071f),
                HatchSprite(contestedName, TinctureHatch.Bend, warn.toArgb(), 256, 5, 10f, 9f),
            )
        }

        /** Tinctured idle fill → sprite name; Argent has none. */
        fun name(tincture: Tincture): String? =
            if (tincture == Tincture.Argent) null else "hatch-${tincture.wire}"
    }
}
