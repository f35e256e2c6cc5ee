// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/** Where the camera looks: [target] at [zoom]; no tilt or bearing in this stand-in. */
class CameraPosition(val target: LatLng?, val zoom: Double) {
    override fun toString() = "CameraPosition(target=$target, zoom=$zoom)"
}

fun interface CameraUpdate {
    fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate { CameraPosition(latLng, zoom) }
}
