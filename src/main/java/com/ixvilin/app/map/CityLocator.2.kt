package com.ixvilin.app.map

import com.ixvilin.app.net.dto.City
import com.ixvilin.app.runengine.Coordinate

// The centroid needs at least two values; Coordinate takes the first two in reverse order.
val City.centroidCoordinate: Coordinate?
    get() {
        // Lists shorter than two give null instead of an index error; values after the second are
        // ignored.
        val coordinates = centroid.coordinates.takeIf { it.size >= 2 } ?: return null
        return Coordinate(coordinates[1], coordinates[0])
    }
