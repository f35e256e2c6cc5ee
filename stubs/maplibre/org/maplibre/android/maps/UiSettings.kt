// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.maps

/** Gesture and ornament switches; kept, not acted on. */
class UiSettings internal constructor() {
    var isRotateGesturesEnabled: Boolean = true
    var isTiltGesturesEnabled: Boolean = true
    var isLogoEnabled: Boolean = true
    var isCompassEnabled: Boolean = true
}
