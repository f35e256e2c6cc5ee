package com.ixvilin.app.runengine

/**
 * A block whose boundary is a closed ring (first point equals last).
 */
data class Block(
    val id: String,
    val cityId: String,
    val boundary: List<Coordinate>,
    val name: String? = null,
) {
    init {
        // Needs at least a triangle plus the repeated closing point. A violation throws
        // IllegalArgumentException.
        require(boundary.size >= 4 && boundary.first() == boundary.last()) {
            "block ${id}: boundary must be a closed ring"
        }
    }
}
