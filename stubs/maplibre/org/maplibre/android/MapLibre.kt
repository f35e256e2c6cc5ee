// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android

import android.content.Context

/** The library's entry point; must be fetched before a MapView is built. */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
