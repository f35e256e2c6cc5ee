package com.ixvilin.app.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The heraldic hatch a tincture carries, a pattern that tells tinctures apart without
 * relying on hue.
 */
enum class TinctureHatch { Stipple, Horizontal, Vertical, Bend, BendSinister, Plain }

/**
 * Canvas `Path` built from a [TinctureHatch] pattern. Pure geometry; an empty
 * `Path` is returned for [TinctureHatch.Plain], a non-positive [bar] or
 * [pitch], or an empty [size].
 */
fun tinctureHatchPath(hatch: TinctureHatch, size: Size, bar: Float, pitch: Float): Path {
    val path = Path()
    // A non-positive pitch would never advance the loops below, so this guard also prevents an
    // endless loop.
    if (pitch <= 0f || bar <= 0f || size.isEmpty()) return path
    val w = size.width
    val h = size.height

    when (hatch) {
        TinctureHatch.Plain -> Unit
        TinctureHatch.Horizontal -> {
            var y = 0f
            while (y < h) {
                // minOf clips the last stripe to the box instead of letting it overrun.
                path.addRect(Rect(0f, y, w, minOf(y + bar, h)))
                y += pitch
            }
        }
        TinctureHatch.Vertical -> {
            var x = 0f
            while (x < w) {
                path.addRect(Rect(x, 0f, minOf(x + bar, w), h))
                x += pitch
            }
        }
        TinctureHatch.Stipple -> {
            // Dots on a pitch grid, every other row shifted by half a pitch.
            val half = pitch / 2f
            // Starting at half a pitch keeps the first row and column of dots off the edges. For
            // example, with pitch 7, even rows have dots at x=3.5 and 10.5, and odd rows at 7 and
            // 14.
            var y = half
            var row = 0
            while (y < h) {
                val offset = if (row % 2 == 0) 0f else half
                var x = half + offset
                while (x < w) {
                    // The dot diameter equals bar.
                    val r = bar / 2f
                    path.addOval(Rect(x - r, y - r, x + r, y + r))
                    x += pitch
                }
                y += pitch
                row++
            }
        }
        TinctureHatch.Bend, TinctureHatch.BendSinister -> {
            // Vertical bars spanning the full diagonal extent around the
            // centre, then the whole path is rotated 45 degrees about the
            // centre (one way for Bend, the other for BendSinister).
            val diag = w + h
            // Bars span a diag-wide square centred on the box, so after rotation they still cover
            // every corner. For example, w=40 and h=20 give diag=60, so bars run over x -10..50
            // and y -20..40.
            var x = -diag / 2f
            while (x < diag / 2f) {
                path.addRect(Rect(x + w / 2f, h / 2f - diag / 2f, x + w / 2f + bar, h / 2f + diag / 2f))
                x += pitch
            }
            val matrix = Matrix()
            // The translate, rotate, translate order turns the path about the box centre rather
            // than about its origin.
            matrix.translate(w / 2f, h / 2f)
            matrix.rotateZ(if (hatch == TinctureHatch.Bend) -45f else 45f)
            matrix.translate(-w / 2f, -h / 2f)
            path.transform(matrix)
        }
    }
    return path
}

/**
 * Fill a Compose [DrawScope] with [hatch]'s pattern in [color], sized to the
 * scope's own bounds, with a [bar] wide stroke repeated every [pitch].
 */
fun DrawScope.drawTinctureHatch(
    hatch: TinctureHatch,
    color: Color,
    bar: Dp = 3.4.dp,
    pitch: Dp = 7.dp,
) {
    drawPath(
        path = tinctureHatchPath(hatch, size, bar.toPx(), pitch.toPx()),
        color = color,
    )
}

/**
 * A tincture swatch chip with its hatch drawn over the translucent color
 * beneath it, labelled with the tincture's name and bordered when selected.
 */
@Composable
fun TinctureSwatch(
    tincture: Tincture,
    selected: Boolean,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
) {
    val colors = IxvilinTheme.colors
    val shape = RoundedCornerShape(IxvilinRadius.small)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(tincture.onDarkMap.copy(alpha = 0.55f))
                .drawBehind { drawTinctureHatch(tincture.hatch, tincture.onDarkMap) }
                .border(
                    width = if (selected) 3.dp else 0.dp,
                    color = if (selected) colors.textPrimary else Color.Transparent,
                    shape = shape,
                ),
        )
        IxvilinMicroLabel(
            tincture.displayName,
            color = if (selected) colors.textPrimary else colors.textTertiary,
        )
    }
}
