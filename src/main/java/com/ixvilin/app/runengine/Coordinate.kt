package com.ixvilin.app.runengine

/** A WGS84 position in degrees. */
data class Coordinate(val latitude: Double, val longitude: Double)
