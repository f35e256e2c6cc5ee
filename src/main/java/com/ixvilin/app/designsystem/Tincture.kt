package com.ixvilin.app.designsystem

import androidx.compose.ui.graphics.Color

/** The six canonical tinctures. */
enum class Tincture(
    val wire: String,
    val displayName: String,
    val onDarkMap: Color,
    val onLightMap: Color,
    val hatch: TinctureHatch,
) {
    /** Ember — the only Own tincture. */
    Ember(wire = "ember", displayName = "Ember", onDarkMap = Primitives.ember500, onLightMap = Primitives.ember600, hatch = TinctureHatch.Stipple),

    Azure(
        wire = "azure",
        displayName = "Azure",
        onDarkMap = Primitives.azure400,
        onLightMap = Primitives.azure700,
        hatch = TinctureHatch.Horizontal,
    ),

    Celeste(
        wire = "celeste",
        displayName = "Celeste",
        onDarkMap = Primitives.celeste400,
        onLightMap = Primitives.celeste700,
        hatch = TinctureHatch.Vertical,
    ),

    Vert(
        wire = "vert",
        displayName = "Vert",
        onDarkMap = Primitives.jade400,
        onLightMap = Primitives.jade500,
        hatch = TinctureHatch.Bend,
    ),

    Murrey(
        wire = "murrey",
        displayName = "Murrey",
        onDarkMap = Primitives.murrey400,
        onLightMap = Primitives.murrey700,
        hatch = TinctureHatch.BendSinister,
    ),

    /** Argent — also the fallback for unparseable hex in [Companion.nearest]. */
    Argent(wire = "argent", displayName = "Argent", onDarkMap = Primitives.argent400, onLightMap = Primitives.argent700, hatch = TinctureHatch.Plain),
    ;

    /** Whether this is the Own tincture ([Ember]). */
    val isOwn: Boolean get() = this == Ember

    companion object {
        /** The four selectable tinctures. */
        val selectable: List<Tincture> = listOf(Azure, Celeste, Vert, Murrey)

        /** The canonical tincture for a wire id, or null for a token we don't recognise. */
        fun fromWire(wire: String): Tincture? = entries.firstOrNull { it.wire == wire }

        /**
         * The nearest tincture to a raw color (#RRGGBB), by squared RGB distance to
         * [onDarkMap]. Own is excluded. Unparseable hex reads as Argent.
         */
        fun nearest(hex: String): Tincture {
            // A leading "#" is optional. Anything other than exactly six hex digits gives null, so
            // the result is Argent.
            val (pr, pg, pb) = rgb(hex) ?: return Argent
            // Ember is filtered out, so it is never returned. Color channels run 0..1, so they are
            // scaled by 255 to match the parsed 0..255 values. Squared distance ranks the same as
            // true distance, so no square root is needed. On a tie, minBy keeps the earlier entry.
            return entries.filter { !it.isOwn }
                .minBy { t ->
                    val r = t.onDarkMap.red * 255 - pr
                    val g = t.onDarkMap.green * 255 - pg
                    val b = t.onDarkMap.blue * 255 - pb
                    r * r + g * g + b * b
                }
        }

        private fun rgb(hex: String): List<Float>? {
            val digits = hex.removePrefix("#")
            if (digits.length != 6) return null
            val v = digits.toIntOrNull(16) ?: return null
            // This splits the value into 0..255 channels, so "#1A2B3C" gives 26, 43, 60.
            return listOf(
                (v shr 16) and 0xFF,
                (v shr 8) and 0xFF,
                v and 0xFF,
            ).map { it.toFloat() }
        }
    }
}
