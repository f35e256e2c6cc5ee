// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A style layer by id; a style document's own layers are plain [Layer]s with their type. */
open class Layer internal constructor(val id: String, val type: String?) {
    private val values = linkedMapOf<String, PropertyValue<*>>()

    /** Stand-in only: the properties set so far, by name (e.g. "fill-color"). */
    val properties: Map<String, PropertyValue<*>> get() = values.toMap()

    var filter: Expression? = null

    fun setProperties(vararg properties: PropertyValue<*>) {
        for (property in properties) values[property.name] = property
    }
}

class CannotAddLayerException(message: String) : RuntimeException(message)

class FillLayer(layerId: String, val sourceId: String) : Layer(layerId, "fill") {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
    fun withFilter(filter: Expression) = apply { this.filter = filter }
}

class LineLayer(layerId: String, val sourceId: String) : Layer(layerId, "line") {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
    fun withFilter(filter: Expression) = apply { this.filter = filter }
}

class CircleLayer(layerId: String, val sourceId: String) : Layer(layerId, "circle") {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { setProperties(*properties) }
    fun withFilter(filter: Expression) = apply { this.filter = filter }
}
