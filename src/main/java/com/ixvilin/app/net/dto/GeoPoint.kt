/*
 * GeoJSON-style point whose type defaults to "Point" when JSON omits it.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeoPoint(
  val type: String = "Point",
  val coordinates: List<Double>,
)
