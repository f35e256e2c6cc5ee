// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A named layer property and its value (a constant or an [Expression]). */
open class PropertyValue<T>(val name: String, val value: T?) {
    val isExpression: Boolean get() = value is Expression

    override fun toString() = "$name: ${(value as? Array<*>)?.contentToString() ?: value}"
}

object Property {
    const val LINE_CAP_BUTT = "butt"
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
}

/** Builds layer properties under MapLibre's style-spec names. */
object PropertyFactory {
    @JvmStatic fun fillColor(value: Expression) = PropertyValue("fill-color", value)
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Expression) = PropertyValue("fill-opacity", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun fillPattern(value: Expression) = PropertyValue("fill-pattern", value)

    @JvmStatic fun lineColor(value: Expression) = PropertyValue("line-color", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Expression) = PropertyValue("line-width", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineOpacity(value: Expression) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineDasharray(value: Array<Float>) = PropertyValue("line-dasharray", value)

    @JvmStatic fun circleColor(value: Expression) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Expression) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
}
