// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

/** The map behind a [MapView]: camera, style and listeners, all in memory. */
class MapLibreMap internal constructor(internal val view: MapView) {
    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    val uiSettings = UiSettings()
    val projection = Projection(this)

    /** The loaded style; null until [setStyle] has loaded one. */
    var style: Style? = null
        private set

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set

    var minZoomLevel = 0.0
        private set
    val maxZoomLevel = 25.5

    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun setMinZoomPreference(minZoom: Double) {
        minZoomLevel = minZoom
        cameraPosition.target?.let { cameraPosition = CameraPosition(it, cameraPosition.zoom.coerceIn(minZoom, maxZoomLevel)) }
    }

    /** Loads the style at the builder's URI (only `file://` is read), then calls [callback]. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded?) {
        // A style that can't be read never reports loaded, as with a failed style load.
        val loaded = runCatching { Style.load(builder) }.getOrNull() ?: return
        style = loaded
        callback?.onStyleLoaded(loaded)
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners -= listener
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun removeOnMapClickListener(listener: OnMapClickListener) {
        clickListeners -= listener
    }

    /** Moves at once; the idle listeners hear of it on the next main-thread turn, as after a frame. */
    fun moveCamera(update: CameraUpdate) {
        val next = update.getCameraPosition(this) ?: return
        cameraPosition = CameraPosition(next.target ?: cameraPosition.target, next.zoom.coerceIn(minZoomLevel, maxZoomLevel))
        cameraSettled()
    }

    internal fun cameraSettled() {
        view.post { idleListeners.toList().forEach { it.onCameraIdle() } }
    }

    internal fun click(screen: PointF) {
        val point = projection.fromScreenLocation(screen)
        clickListeners.toList().any { it.onMapClick(point) }
    }
}
