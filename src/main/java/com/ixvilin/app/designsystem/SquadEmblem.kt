@file:JvmName("SquadEmblemKt")

package com.ixvilin.app.designsystem

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Builds the outline of [emblem] inside [box].
 *
 * Coordinates are fractions of the square box and are scaled onto the canvas. Holes are
 * sub-paths traversed in the opposite point order to the outline they cut into.
 */
fun emblemPath(emblem: SquadCrest.Emblem, box: Rect): Path {
    val p = Path()
    when (emblem) {
        // Wolf — stylized head silhouette.
        SquadCrest.Emblem.Wolf -> p.poly(box,
            0.02, 0.40, 0.32, 0.28, 0.36, 0.26, 0.40, 0.02, 0.52, 0.20, 0.58, 0.18,
            0.70, 0.02, 0.78, 0.26, 0.92, 0.44, 0.98, 0.74, 0.78, 0.96, 0.52, 0.94,
            0.44, 0.78, 0.04, 0.68, 0.40, 0.50, 0.08, 0.46,
        )
        // Stag — head with branching antlers.
        SquadCrest.Emblem.Stag -> p.poly(box,
            0.21, 0.44, 0.13, 0.34, 0.01, 0.08, 0.14, 0.20, 0.16, 0.01, 0.28, 0.12,
            0.33, 0.42, 0.50, 0.48, 0.67, 0.42, 0.72, 0.12, 0.84, 0.01, 0.86, 0.20,
            0.99, 0.08, 0.87, 0.34, 0.79, 0.44, 0.99, 0.55, 0.78, 0.67, 0.72, 0.83,
            0.60, 0.99, 0.40, 0.99, 0.28, 0.83, 0.22, 0.67, 0.01, 0.55,
        )
        // Rook — crenellated tower.
        SquadCrest.Emblem.Rook -> p.poly(box,
            0.16, 0.06, 0.32, 0.06, 0.32, 0.18, 0.42, 0.18, 0.42, 0.06, 0.58, 0.06,
            0.58, 0.18, 0.68, 0.18, 0.68, 0.06, 0.84, 0.06, 0.84, 0.26, 0.70, 0.36,
            0.70, 0.66, 0.86, 0.80, 0.88, 0.94, 0.12, 0.94, 0.14, 0.80, 0.30, 0.66,
            0.30, 0.36, 0.16, 0.26,
        )
        // Lion — wavy mane, two ears, muzzle, cut-out eyes and nose.
        SquadCrest.Emblem.Lion -> {
            // Nine lobes spread over 72 vertices, 8 per lobe. The radius swings between 0.315 and
            // 0.425 around a centre raised to y 0.44.
            val mane = ring(72, cy = 0.44) { _, a -> 0.37 + 0.055 * cos(9 * a) }
            p.poly(box, *mane)
            // Ears are circles of radius 0.125 that overlap the mane and wind the same way, so the
            // overlap stays filled.
            p.poly(box, *ring(28, 0.175, 0.15) { _, _ -> 0.125 })
            p.poly(box, *ring(28, 0.825, 0.15) { _, _ -> 0.125 })
            p.poly(box, 0.36, 0.62, 0.64, 0.62, 0.67, 0.84, 0.57, 1.00, 0.43, 1.00, 0.33, 0.84)
            // Eyes and nose are listed clockwise on screen, like the mane, so reversing them cuts
            // them out.
            p.hole(box, 0.365, 0.315, 0.460, 0.375, 0.365, 0.435, 0.270, 0.375)
            p.hole(box, 0.635, 0.315, 0.730, 0.375, 0.635, 0.435, 0.540, 0.375)
            p.hole(box, 0.432, 0.560, 0.568, 0.560, 0.500, 0.700)
            // Below y 0.62 the nose lies over both the mane and the muzzle, so that part is cut
            // out a second time.
            p.hole(box, 0.432 + 0.068 * 3 / 7, 0.620, 0.568 - 0.068 * 3 / 7, 0.620, 0.500, 0.700)
        }
        // Raven — bird silhouette.
        SquadCrest.Emblem.Raven -> p.poly(box,
            0.16, 0.40, 0.26, 0.16, 0.36, 0.28, 0.46, 0.12, 0.54, 0.22, 0.58, 0.30,
            0.99, 0.36, 0.58, 0.47, 0.64, 0.60, 0.66, 0.80, 0.56, 0.96, 0.22, 0.96,
            0.14, 0.72, 0.12, 0.52,
        )
        // Boar — tusked boar head.
        SquadCrest.Emblem.Boar -> p.poly(box,
            0.02, 0.56, 0.14, 0.48, 0.33, 0.06, 0.40, 0.44, 0.68, 0.26, 0.98, 0.52,
            0.86, 0.86, 0.50, 0.96, 0.30, 0.92, 0.28, 0.74, 0.02, 0.76,
        )
        // Bolt — lightning strike.
        SquadCrest.Emblem.Bolt -> p.poly(box,
            0.58, 0.02, 0.20, 0.54, 0.44, 0.54, 0.34, 0.98, 0.78, 0.42, 0.52, 0.42, 0.68, 0.02,
        )
        // Key — round bow with a hole, straight shank, notched bit.
        SquadCrest.Emblem.Key -> {
            p.poly(box, *ring(48, 0.5, 0.245) { _, _ -> 0.235 })
            // Reversing the points gives this sub-path the opposite winding to the bow, so under
            // non-zero filling the inner disc of radius 0.115 stays empty.
            p.hole(box, *ring(32, 0.5, 0.245) { _, _ -> 0.115 })
            // The shank starts at y 0.42. That is below the hole's bottom edge (0.245 + 0.115 =
            // 0.36) but above the bow's outer edge (0.48), so it joins the ring without filling
            // the hole.
            p.poly(box, 0.44, 0.42, 0.56, 0.42, 0.56, 0.62, 0.78, 0.62, 0.78, 0.72, 0.56, 0.72,
                0.56, 0.80, 0.72, 0.80, 0.72, 0.90, 0.56, 0.90, 0.56, 0.98, 0.44, 0.98)
        }
        // Anchor — shank, stock, curved flukes.
        SquadCrest.Emblem.Anchor -> p.poly(box,
            0.44, 0.10, 0.56, 0.10, 0.56, 0.24, 0.76, 0.24, 0.76, 0.34, 0.56, 0.34,
            0.56, 0.78, 0.74, 0.66, 0.78, 0.50, 0.92, 0.54, 0.86, 0.78, 0.50, 0.98,
            0.14, 0.78, 0.08, 0.54, 0.22, 0.50, 0.26, 0.66, 0.44, 0.78, 0.44, 0.34,
            0.24, 0.34, 0.24, 0.24, 0.44, 0.24,
        )
        // Hammer — tilted hammer head and handle.
        SquadCrest.Emblem.Hammer -> p.poly(box,
            0.07, 0.168, 0.71, 0.048, 0.77, 0.372, 0.655, 0.394, 0.952, 0.896,
            0.804, 0.98, 0.501, 0.422, 0.13, 0.492,
        )
        // Flame — flame tongue plus a small spark.
        SquadCrest.Emblem.Flame -> {
            // Each curve continues from the current point. The tongue starts and ends at (0.50,
            // 0.02), so the closing edge has zero length.
            p.moveTo(x(box, 0.50), y(box, 0.02))
            p.curve(box, 0.47, 0.16, 0.38, 0.26, 0.29, 0.40)
            p.curve(box, 0.26, 0.33, 0.20, 0.29, 0.19, 0.22)
            p.curve(box, 0.16, 0.34, 0.11, 0.46, 0.13, 0.62)
            p.curve(box, 0.15, 0.84, 0.24, 0.97, 0.38, 0.97)
            p.curve(box, 0.56, 0.97, 0.66, 0.94, 0.72, 0.86)
            p.curve(box, 0.84, 0.74, 0.88, 0.58, 0.83, 0.42)
            p.curve(box, 0.81, 0.35, 0.78, 0.30, 0.74, 0.30)
            p.curve(box, 0.70, 0.32, 0.68, 0.44, 0.66, 0.54)
            p.curve(box, 0.62, 0.34, 0.54, 0.16, 0.50, 0.02)
            p.close()
            // moveTo starts a separate closed contour for the spark.
            p.moveTo(x(box, 0.26), y(box, 0.04))
            p.curve(box, 0.30, 0.07, 0.32, 0.10, 0.32, 0.13)
            p.curve(box, 0.32, 0.16, 0.30, 0.18, 0.26, 0.18)
            p.curve(box, 0.21, 0.18, 0.22, 0.10, 0.26, 0.04)
            p.close()
        }
        // Mullet — five-pointed star.
        SquadCrest.Emblem.Mullet -> {
            // Ten vertices alternate between outer radius 0.48 and inner radius 0.20 every 36°,
            // starting at the top. i / 2 picks the vertex, and an even i gives x. Vertex 1 sits at
            // -54°: (0.5 + 0.20·cos, 0.5 + 0.20·sin) ≈ (0.618, 0.338).
            val star = DoubleArray(20) { i ->
                val k = i / 2
                val r = if (k % 2 == 0) 0.48 else 0.20
                val a = -PI / 2 + k * PI / 5
                0.5 + r * (if (i % 2 == 0) cos(a) else sin(a))
            }
            p.poly(box, *star)
        }
    }
    return p
}

/** Absolute x within [box] for a fraction. */
private fun x(box: Rect, fx: Double): Float = (box.left + fx * box.width).toFloat()

/** Absolute y within [box] for a fraction. */
private fun y(box: Rect, fy: Double): Float = (box.top + fy * box.height).toFloat()

/** Appends a polygon through alternating fractional (x, y) stops, closed. */
private fun Path.poly(box: Rect, vararg stops: Double) {
    // Stops must come in (x, y) pairs with at least one pair. An empty or odd-length list fails on
    // an out-of-range index.
    moveTo(x(box, stops[0]), y(box, stops[1]))
    var i = 2
    while (i < stops.size) {
        lineTo(x(box, stops[i]), y(box, stops[i + 1]))
        i += 2
    }
    // Closing draws the edge back to the first stop, so shapes never repeat their starting point.
    close()
}

/** Appends a closed sub-path used as a hole, traversed in reverse point order. */
private fun Path.hole(box: Rect, vararg stops: Double) = poly(box, *stops.toList().chunked(2).reversed().flatten().toDoubleArray())

/**
 * Builds `n` ring vertices around ([cx], [cy]) at angle `-90° + 2πi/n` with radius from
 * [radius]. Returns a flat array of alternating fractional (x, y) stops.
 */
private fun ring(n: Int, cx: Double = 0.5, cy: Double = 0.5, radius: (Int, Double) -> Double): DoubleArray =
    DoubleArray(n * 2) { k ->
        val i = k / 2
        // Starting at -π/2 puts vertex 0 at the top, since y grows downward. With n = 4 the
        // vertices fall top, right, bottom, left.
        val a = -PI / 2 + 2 * PI * i / n
        // radius is called once for x and once for y of each vertex, so it must return the same
        // value for the same (i, a).
        if (k % 2 == 0) cx + radius(i, a) * cos(a) else cy + radius(i, a) * sin(a)
    }

/** A cubic-Bézier curve through fractional control stops. */
private fun Path.curve(box: Rect, c1x: Double, c1y: Double, c2x: Double, c2y: Double, ex: Double, ey: Double) =
    cubicTo(x(box, c1x), y(box, c1y), x(box, c2x), y(box, c2y), x(box, ex), y(box, ey))
