package com.ixvilin.app.runengine

/// The stretch between two points of a run the map could not see: a gap in
/// the location stream or a weak-signal window, not drawn as part of the line.
///
/// Each bridge carries the kind that created it, set once at creation.
data class TraceBridge(
    val id: Int,
    val from: Coordinate,
    val to: Coordinate,
    /// Coarse fixes received across the bridge.
    val coarseFixCount: Int,
    val kind: TraceBridgeKind,
    /// Straight-line length of the jump.
    val lengthMeters: Double,
)
