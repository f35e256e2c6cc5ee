// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Screen <-> map conversion over Web Mercator with 512-dp tiles (MapLibre's world size), from the
 * camera and the view's laid-out size.
 */
class Projection internal constructor(private val map: MapLibreMap) {
    val visibleRegion: VisibleRegion
        get() {
            val w = map.view.width.toFloat()
            val h = map.view.height.toFloat()
            val farLeft = fromScreenLocation(PointF(0f, 0f))
            val farRight = fromScreenLocation(PointF(w, 0f))
            val nearLeft = fromScreenLocation(PointF(0f, h))
            val nearRight = fromScreenLocation(PointF(w, h))
            val bounds = LatLngBounds.from(farLeft.latitude, farRight.longitude, nearLeft.latitude, farLeft.longitude)
            return VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds)
        }

    fun fromScreenLocation(point: PointF): LatLng {
        val (cx, cy, world) = centre()
        val density = map.view.resources.displayMetrics.density
        val x = cx + (point.x - map.view.width / 2f) / density
        val y = cy + (point.y - map.view.height / 2f) / density
        val lng = x / world * 360.0 - 180.0
        val lat = atan(sinh(PI * (1 - 2 * y / world))) * 180.0 / PI
        return LatLng(lat, lng)
    }

    fun toScreenLocation(latLng: LatLng): PointF {
        val (cx, cy, world) = centre()
        val density = map.view.resources.displayMetrics.density
        val (x, y) = worldPoint(latLng, world)
        return PointF(((x - cx) * density + map.view.width / 2f).toFloat(), ((y - cy) * density + map.view.height / 2f).toFloat())
    }

    private fun centre(): Triple<Double, Double, Double> {
        val camera = map.cameraPosition
        val world = 512.0 * 2.0.pow(camera.zoom)
        val (x, y) = worldPoint(camera.target ?: LatLng(0.0, 0.0), world)
        return Triple(x, y, world)
    }

    private fun worldPoint(latLng: LatLng, world: Double): Pair<Double, Double> {
        val phi = latLng.latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
        val x = (latLng.longitude + 180.0) / 360.0 * world
        val y = (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2 * world
        return x to y
    }
}
