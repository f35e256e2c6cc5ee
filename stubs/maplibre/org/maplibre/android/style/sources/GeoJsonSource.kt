// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

/** A source by id; a style document's own sources are plain [Source]s. */
open class Source internal constructor(val id: String)

class CannotAddSourceException(message: String) : RuntimeException(message)

/** A GeoJSON source; keeps the last data set, readable through [geoJson]. */
class GeoJsonSource(id: String) : Source(id) {
    /** Stand-in only: the features last set, for reading the map's content back. */
    var geoJson: FeatureCollection? = null
        private set

    fun setGeoJson(features: FeatureCollection) {
        geoJson = features
    }

    fun setGeoJson(feature: Feature) {
        geoJson = FeatureCollection.fromFeatures(listOf(feature))
    }

    fun setGeoJson(json: String) {
        geoJson = FeatureCollection.fromJson(json)
    }
}
