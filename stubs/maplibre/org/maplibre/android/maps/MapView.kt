// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}

/** The map view: draws nothing; holds one [MapLibreMap] whose state can be read back. */
open class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val pending = mutableListOf<OnMapReadyCallback>()
    private var created = false
    private var destroyed = false
    private var downAt: PointF? = null

    fun onCreate(savedInstanceState: Bundle?) {
        created = true
        pending.toList().also { pending.clear() }.forEach { it.onMapReady(map) }
    }

    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit

    fun onDestroy() {
        destroyed = true
        pending.clear()
    }

    /** Answers at once once the view is created, else when [onCreate] runs; never after [onDestroy]. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (destroyed) return
        if (created) callback.onMapReady(map) else pending += callback
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size changes the visible region, as a settled camera would report.
        map.cameraSettled()
    }

    /** A tap (down and up within a few pixels) goes to the map's click listeners. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downAt = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                val down = downAt ?: return true
                downAt = null
                if (Math.hypot((event.x - down.x).toDouble(), (event.y - down.y).toDouble()) < touchSlopPx) {
                    performClick()
                    map.click(PointF(event.x, event.y))
                }
            }
            MotionEvent.ACTION_CANCEL -> downAt = null
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private val touchSlopPx get() = 8 * resources.displayMetrics.density
}
