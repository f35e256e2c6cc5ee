/*
 * Draws a squad crest on a Compose Canvas: shieldPath builds the closed outline for one shield
 * shape, divisionPath builds the region painted in the charge colour, and SquadCrestView fills the
 * shield with the field colour, paints the division clipped to that outline, then adds the emblem
 * and strokes. Both path builders work in the same box from (0,0) to the given size, so the
 * division lines up with the shield only when both receive the same Size. Outlined mode replaces
 * every fill with a single warning stroke, and glow adds an enlarged outline on top in either
 * mode.
 */
package com.ixvilin.app.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Crest size below which the emblem is dropped and the strokes carry the crest on their own. */
val emblemFloor = 26.dp

/** The shield face's closed outline for [shape] at size [s]. */
fun shieldPath(
    shape: SquadCrest.ShieldShape,
    s: Size,
): Path =
    Path().apply {
        val w = s.width
        val h = s.height
        when (shape) {
            SquadCrest.ShieldShape.Heater -> {
                moveTo(0f, 0f)
                lineTo(w, 0f)
                lineTo(w, h * 0.52f)
                // Sides run straight down to 52% of the height, then two quadratic curves meet at
                // the bottom point (w/2, h); for w=40, h=45 the sides end at y=23.4.
                quadraticTo(w * 0.95f, h * 0.86f, w * 0.5f, h)
                quadraticTo(w * 0.05f, h * 0.86f, 0f, h * 0.52f)
            }
            SquadCrest.ShieldShape.Iberian -> {
                moveTo(0f, 0f)
                lineTo(w, 0f)
                lineTo(w, h * 0.58f)
                // The oval is a circle of diameter w centred at 0.58h; sweeping 180° from angle 0
                // goes clockwise on screen through the bottom, giving a round base joined to the
                // right side.
                arcTo(Rect(0f, h * 0.58f - w * 0.5f, w, h * 0.58f + w * 0.5f), 0f, 180f, false)
            }
            SquadCrest.ShieldShape.French -> {
                moveTo(0f, 0f)
                lineTo(w, 0f)
                lineTo(w, h * 0.72f)
                // Sides reach 72% of the height, and the curves flatten into a rounded base at the
                // bottom midpoint.
                quadraticTo(w * 0.82f, h, w * 0.5f, h)
                quadraticTo(w * 0.18f, h, 0f, h * 0.72f)
            }
            SquadCrest.ShieldShape.Banner -> {
                moveTo(0f, 0f)
                lineTo(w, 0f)
                lineTo(w, h)
                // The notch sits at 80% of the height, so the two bottom corners hang below it as
                // tails.
                lineTo(w * 0.5f, h * 0.8f)
                lineTo(0f, h)
            }
            SquadCrest.ShieldShape.Lozenge -> {
                // Diamond through the midpoints of the four edges; close() supplies the final
                // upper-left side.
                moveTo(w * 0.5f, 0f)
                lineTo(w, h * 0.5f)
                lineTo(w * 0.5f, h)
                lineTo(0f, h * 0.5f)
            }
        }
        // Closing draws the top edge back to the start for the four shapes that begin at (0,0).
        close()
    }

/** The charge side of each partition, meant to be clipped to the shield. */
fun divisionPath(
    division: SquadCrest.Division,
    s: Size,
): Path =
    Path().apply {
        val w = s.width
        val h = s.height
        when (division) {
            // The path stays empty, so the clipped charge draw paints nothing and the field shows
            // alone.
            SquadCrest.Division.Plain -> Unit
            // A centred band 28% of the width.
            SquadCrest.Division.Pale -> addRect(Rect(w * 0.36f, 0f, w * 0.64f, h))
            SquadCrest.Division.Fess -> addRect(Rect(0f, h * 0.36f, w, h * 0.64f))
            SquadCrest.Division.PerPale -> addRect(Rect(w * 0.5f, 0f, w, h))
            SquadCrest.Division.PerFess -> addRect(Rect(0f, h * 0.5f, w, h))
            // The triangle below the diagonal from top-left to bottom-right.
            SquadCrest.Division.PerBend -> polygon(0f, 0f, w, h, 0f, h)
            SquadCrest.Division.PerBendSinister -> polygon(w, 0f, 0f, h, w, h)
            SquadCrest.Division.Quarterly -> {
                addRect(Rect(w * 0.5f, 0f, w, h * 0.5f))
                // The top-right and bottom-left quarters take the charge; the other two keep the
                // field colour.
                addRect(Rect(0f, h * 0.5f, w * 0.5f, h))
            }
            // Six points trace an inverted V band rising from the bottom edge: outer apex at
            // 0.42h, inner apex at 0.7h, each arm 0.28w wide at the base.
            SquadCrest.Division.Chevron ->
                polygon(0f, h, w * 0.5f, h * 0.42f, w, h, w * 0.72f, h, w * 0.5f, h * 0.7f, w * 0.28f, h)
            // A wedge across the top from 22% to 78% of the width, narrowing to a point at 0.88h.
            SquadCrest.Division.Pile -> polygon(w * 0.22f, 0f, w * 0.78f, 0f, w * 0.5f, h * 0.88f)
        }
    }

/** Closed polygon through the (x, y) pairs in [p]. */
private fun Path.polygon(vararg p: Float) {
    // Reads values as pairs, so it needs an even count of at least two; an odd count makes p[i +
    // 1] index past the end.
    moveTo(p[0], p[1])
    var i = 2
    while (i < p.size) {
        lineTo(p[i], p[i + 1])
        i += 2
    }
    close()
}

/**
 * A squad crest. [glow] adds an ember outline on an enlarged copy of the shield; [outlined]
 * draws only a warning-coloured outline instead of the filled crest.
 */
@Composable
fun SquadCrestView(
    crest: SquadCrest,
    crestSize: Dp = IxvilinMetrics.crestMapSize,
    glow: Boolean = false,
    outlined: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val statusWarn = IxvilinTheme.colors.statusWarn
    // The canvas is 1.12 times as tall as it is wide, and the paths are built from this size, so
    // the shield fills the taller box.
    Canvas(modifier.width(crestSize).height(crestSize * 1.12f)) {
        val shield = shieldPath(crest.shape, size)

        if (outlined) {
            drawPath(shield, statusWarn, style = Stroke(width = 2.dp.toPx()))
        } else {
            drawPath(shield, crest.field.color)
            // Division side clipped to the shield.
            clipPath(shield) {
                drawPath(divisionPath(crest.division, size), crest.charge.color)
            }
            // The emblem, only at or above the size floor.
            if (crestSize >= emblemFloor) {
                // The emblem square is 52% of the crest size and is lifted by 4% from the centre;
                // at 56dp its side is 29.12dp and the lift is 2.24dp.
                val emblemSide = crestSize.toPx() * 0.52f
                val half = emblemSide / 2
                val emblemRect =
                    Rect(
                        center.x - half,
                        center.y - half - crestSize.toPx() * 0.04f,
                        center.x + half,
                        center.y + half - crestSize.toPx() * 0.04f,
                    )
                val emblem = emblemPath(crest.emblem, emblemRect)
                drawPath(emblem, crest.metal.color)
                // The outline is 3% of the crest size with 0.75dp as the lower bound; at 56dp it
                // is 1.68dp.
                drawPath(
                    emblem,
                    MapColors.crestStroke,
                    style = Stroke(width = maxOf(0.75.dp, crestSize * 0.03f).toPx()),
                )
            }
            // Outline stroke.
            drawPath(shield, MapColors.crestStroke, style = Stroke(width = 1.5.dp.toPx()))
        }

        if (glow) {
            // Ember outline on the shield scaled up around its centre, unclipped.
            scale(1.16f, 1.16f, pivot = center) {
                drawPath(shield, Tincture.Ember.onDarkMap, style = Stroke(width = 1.5.dp.toPx()))
            }
        }
    }
}

// ---- Previews -----------------------------------------------------------

@Composable
private fun CrestGridPreview() {
    // Grid of emblems × divisions, cycling through tincture pairs and shield shapes.
    val divisions =
        listOf(
            SquadCrest.Division.Plain,
            SquadCrest.Division.PerPale,
            SquadCrest.Division.Quarterly,
            SquadCrest.Division.Chevron,
            SquadCrest.Division.PerBend,
        )
    val pairs = SquadCrest.tincturePairs
    MapDarkTheme {
        Column(
            modifier =
                Modifier
                    .background(MapColors.mapBackdrop)
                    .padding(IxvilinSpace.sm),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            SquadCrest.Emblem.entries.forEachIndexed { ei, emblem ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The pair index counts cells row by row; with five divisions, ei=1 and di=2
                    // gives index 7, wrapped by the number of pairs.
                    divisions.forEachIndexed { di, division ->
                        val pair = pairs[(ei * divisions.size + di) % pairs.size]
                        val shields = SquadCrest.ShieldShape.allocatable
                        // Only the first three allocatable shapes are cycled, so that list must
                        // hold at least three entries.
                        val shape = shields[(ei + di) % 3]
                        val crest =
                            SquadCrest(
                                shape = shape,
                                division = division,
                                field = pair.first,
                                charge = pair.second,
                                emblem = emblem,
                            )
                        SquadCrestView(crest = crest, crestSize = 56.dp)
                        // The second copy uses the default map size, and only the first column
                        // shows the glow.
                        SquadCrestView(crest = crest, glow = di == 0)
                    }
                }
            }
        }
    }
}
