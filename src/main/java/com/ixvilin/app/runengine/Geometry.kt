/*
 * Even-odd ray test treating degrees as planar coordinates: it counts boundary edges crossed east
 * of the point, and closed rings under four entries contain nothing.
 */
package com.ixvilin.app.runengine

fun polygonContains(point: Coordinate, boundary: List<Coordinate>): Boolean {
    if (boundary.size < 4) return false
    val x = point.longitude
    val y = point.latitude
    var inside = false
    for (i in 0 until boundary.size - 1) {
        val a = boundary[i]
        val b = boundary[i + 1]
        if ((a.latitude > y) != (b.latitude > y) &&
            x < (b.longitude - a.longitude) * (y - a.latitude) / (b.latitude - a.latitude) + a.longitude
        ) {
            inside = !inside
        }
    }
    return inside
}
