// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.geometry

/** A geographic position in degrees. */
data class LatLng(var latitude: Double, var longitude: Double)

/** A north/east/south/west box. */
class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    val center: LatLng
        get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    override fun toString() = "N:$latitudeNorth; E:$longitudeEast; S:$latitudeSouth; W:$longitudeWest"

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}

/** The four screen corners on the map and the box around them. */
class VisibleRegion(
    val farLeft: LatLng?,
    val farRight: LatLng?,
    val nearLeft: LatLng?,
    val nearRight: LatLng?,
    val latLngBounds: LatLngBounds,
)
