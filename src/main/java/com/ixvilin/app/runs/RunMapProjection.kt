package com.ixvilin.app.runs

import androidx.compose.ui.geometry.Offset
import com.ixvilin.app.runengine.Coordinate
import kotlin.math.cos
import kotlin.math.min

/**
 * Fits coordinates into a canvas box: equirectangular, longitude shortened by the cosine of the
 * middle latitude, one scale for both axes, centred inside the padding.
 */
internal object RunMapProjection {
    class View internal constructor(
        private val north: Double,
        private val west: Double,
        private val lonFactor: Double,
        private val scale: Double,
        private val left: Double,
        private val top: Double,
    ) {
        /** Canvas position of [c]; north is up. */
        fun at(c: Coordinate): Offset = Offset(
            (left + (c.longitude - west) * lonFactor * scale).toFloat(),
            (top + (north - c.latitude) * scale).toFloat(),
        )
    }

    /** Null when there is nothing to fit or the box has no room inside [paddingPx]. */
    fun fit(points: List<Coordinate>, width: Float, height: Float, paddingPx: Float): View? {
        if (points.isEmpty()) return null
        val innerW = (width - 2 * paddingPx).toDouble()
        val innerH = (height - 2 * paddingPx).toDouble()
        if (innerW <= 0 || innerH <= 0) return null
        val south = points.minOf { it.latitude }
        val north = points.maxOf { it.latitude }
        val west = points.minOf { it.longitude }
        val east = points.maxOf { it.longitude }
        val lonFactor = cos(Math.toRadians((south + north) / 2))
        val spanX = (east - west) * lonFactor
        val spanY = north - south
        // An axis without extent doesn't limit the scale; a single point has no scale and sits in
        // the centre.
        val scale = when {
            spanX <= 0 && spanY <= 0 -> 0.0
            spanX <= 0 -> innerH / spanY
            spanY <= 0 -> innerW / spanX
            else -> min(innerW / spanX, innerH / spanY)
        }
        return View(
            north = north,
            west = west,
            lonFactor = lonFactor,
            scale = scale,
            left = paddingPx + (innerW - spanX * scale) / 2,
            top = paddingPx + (innerH - spanY * scale) / 2,
        )
    }
}
