/*
 * Draws a run map on a Canvas by fitting every block boundary point and every trail point into the
 * canvas with a 12 dp inset. Blocks are filled and outlined first, and the trail and runner dot
 * are drawn over them. When the fit returns null, nothing is drawn at all, not even the backdrop.
 */
package com.ixvilin.app.runs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.MapColors
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.runengine.Coordinate
import com.ixvilin.app.runengine.RunBlockResult
import kotlin.math.max
import kotlin.math.min

/** Run map: blocks (heat-shaded, heavier outline when encircled), run trail and runner dot. */
@Composable
fun RunTerritoryMap(
    polyline: List<Coordinate>,
    blocks: List<RunBlockResult>,
    modifier: Modifier = Modifier,
) {
    val ember = Tincture.Ember.onDarkMap
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.matchParentSize()) {
            val all = blocks.flatMap { it.boundary } + polyline
            // Fitting over the block outlines and the trail together keeps both inside the view.
            val view = RunMapProjection.fit(all, size.width, size.height, 12.dp.toPx()) ?: return@Canvas
            drawRect(MapColors.mapBackdrop)
            for (block in blocks) {
                val ring = Path()
                block.boundary.forEachIndexed { j, c ->
                    val o = view.at(c)
                    if (j == 0) ring.moveTo(o.x, o.y) else ring.lineTo(o.x, o.y)
                }
                ring.close()
                // Fill alpha grows with heat and is capped: heat 0 gives 0.12, heat 50 gives 0.37,
                // and heat 100 or more gives 0.62.
                val alpha = 0.12 + 0.5 * min(1.0, block.heat / 100.0)
                drawPath(ring, ember.copy(alpha = alpha.toFloat()))
                // An encircled block gets a 2 dp ember outline, and any other block gets a 1 dp
                // border-colour outline.
                drawPath(
                    ring,
                    if (block.isEncircled) ember else MapColors.mapBlockBorder,
                    style = Stroke(width = (if (block.isEncircled) 2f else 1f).dp.toPx()),
                )
            }
            // A trail with fewer than two points draws neither a line nor the runner dot.
            if (polyline.size >= 2) {
                val trace = Path()
                polyline.forEachIndexed { j, c ->
                    val o = view.at(c)
                    if (j == 0) trace.moveTo(o.x, o.y) else trace.lineTo(o.x, o.y)
                }
                // The width never drops below 2 px, even where 3 dp comes to less on a low-density
                // screen.
                drawPath(
                    trace,
                    MapColors.ownTrace,
                    style = Stroke(
                        width = max(2f, 3.dp.toPx()),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
                // The dot goes at the last trail point and is drawn after the line, so it sits on
                // top.
                val dot = view.at(polyline.last())
                drawCircle(MapColors.mapRunnerDot, radius = 3.dp.toPx(), center = dot)
            }
        }
    }
}
