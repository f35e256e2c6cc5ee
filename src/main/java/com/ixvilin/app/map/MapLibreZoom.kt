package com.ixvilin.app.map

import kotlin.math.ln

/** Web-Mercator zoom from latitude span. */
object MapLibreZoom {
    // Zoom 15 at a 0.0107° span; each doubling of the span drops one zoom level.
    fun zoom(latitudeSpan: Double): Double =
        15.0 -
            ln(latitudeSpan / 0.0107) / ln(2.0)
}
