// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.maps

import android.graphics.Bitmap
import com.google.gson.JsonParser
import java.io.File
import org.maplibre.android.style.layers.CannotAddLayerException
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.CannotAddSourceException
import org.maplibre.android.style.sources.Source

/**
 * A loaded style: the style document's own layers (by id and type) followed by the sources,
 * layers and images the app adds, in drawing order.
 */
class Style private constructor(val uri: String?, val json: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var uri: String? = null
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    private val sourceList = mutableListOf<Source>()
    private val layerList = mutableListOf<Layer>()
    private val images = linkedMapOf<String, Bitmap>()

    val sources: List<Source> get() = sourceList.toList()
    val layers: List<Layer> get() = layerList.toList()

    fun addSource(source: Source) {
        if (getSource(source.id) != null) throw CannotAddSourceException("Source ${source.id} already exists")
        sourceList += source
    }

    fun getSource(id: String): Source? = sourceList.firstOrNull { it.id == id }

    fun addLayer(layer: Layer) {
        checkNew(layer)
        layerList += layer
    }

    fun addLayerBelow(layer: Layer, below: String) {
        checkNew(layer)
        val index = layerList.indexOfFirst { it.id == below }
        if (index < 0) throw CannotAddLayerException("Layer $below does not exist")
        layerList.add(index, layer)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getImage(id: String): Bitmap? = images[id]

    private fun checkNew(layer: Layer) {
        if (getLayer(layer.id) != null) throw CannotAddLayerException("Layer ${layer.id} already exists")
    }

    internal companion object {
        fun load(builder: Builder): Style {
            val uri = builder.uri
            val json = uri?.takeIf { it.startsWith("file://") }?.let { File(it.removePrefix("file://")).readText() } ?: "{}"
            val style = Style(uri, json)
            val root = JsonParser.parseString(json).asJsonObject
            root.getAsJsonObject("sources")?.keySet()?.forEach { style.sourceList += Source(it) }
            root.getAsJsonArray("layers")?.forEach { entry ->
                val layer = entry.asJsonObject
                style.layerList += Layer(layer.get("id").asString, layer.get("type")?.asString)
            }
            return style
        }
    }
}
