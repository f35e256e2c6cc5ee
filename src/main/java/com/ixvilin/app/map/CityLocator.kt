package com.ixvilin.app.map

import com.ixvilin.app.net.dto.City
import com.ixvilin.app.runengine.Coordinate

/** Finds the live city nearest a coordinate. */
internal object CityLocator {
    /** How far out a centroid may lie and still count as nearby. */
    const val maxCentroidDistanceMeters = 60_000.0

    /**
     * The live city whose centroid is nearest [at]; on a tie the earlier city in [among] wins.
     * No live city within [maxDistanceMeters] → null.
     */
    fun city(at: Coordinate, among: List<City>, maxDistanceMeters: Double = maxCentroidDistanceMeters): City? =
        among.filter(City::isLive)
            .mapNotNull { city -> city.centroidCoordinate?.let { city to MapViewport.approximateMeters(at, it) } }
            .filter { it.second <= maxDistanceMeters }
            .minByOrNull { it.second }
            ?.first
}

// The centroid needs at least two values; Coordinate takes the first two in reverse order.
val City.centroidCoordinate: Coordinate?
    get() {
        // Lists shorter than two give null instead of an index error; values after the second are
        // ignored.
        val coordinates = centroid.coordinates.takeIf { it.size >= 2 } ?: return null
        return Coordinate(coordinates[1], coordinates[0])
    }
