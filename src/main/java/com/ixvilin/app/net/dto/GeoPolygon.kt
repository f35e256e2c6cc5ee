/*
 * Polygon as nested coordinate lists, with type defaulting to "Polygon".
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeoPolygon(
  val type: String = "Polygon",
  val coordinates: List<List<List<Double>>>,
)
