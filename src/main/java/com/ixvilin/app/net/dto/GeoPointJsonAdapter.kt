/*
 * Reads and writes GeoPoint JSON objects that have "type" and "coordinates" keys. Reading collects
 * both fields and uses a bit mask to track whether the defaulted "type" arrived. It then calls
 * either the ordinary constructor or, when "type" was absent, a default-argument constructor found
 * by reflection and cached for later calls. Writing always emits both fields, including the
 * default type.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GeoPointJsonAdapter(moshi: Moshi) : JsonAdapter<GeoPoint>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "coordinates")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val listOfDoubleAdapter: JsonAdapter<List<Double>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Double::class.javaObjectType),
      emptySet(), "coordinates")

  @Volatile
  private var constructorRef: Constructor<GeoPoint>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("GeoPoint").append(')') }

  override fun fromJson(reader: JsonReader): GeoPoint {
    var type: String? = null
    var coordinates: List<Double>? = null
    // Each set bit means "use the default" for one constructor parameter. Bit 0 is type, the only
    // parameter that has a default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          type = stringAdapter.fromJson(reader)
          if (type == null) {
            throw Util.unexpectedNull("type", "type", reader)
          }

          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          coordinates = listOfDoubleAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("coordinates", "coordinates", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals 0xfffffffe only when type was read. For example,
    // {"type":"Point","coordinates":[1.0,2.0]} takes this branch. {"coordinates":[1.0,2.0]} leaves
    // the mask at -1 and goes to the else branch, which yields type "Point".
    return if (mask0 == 0xfffffffe.toInt())
      GeoPoint(
          type = type as String,
          coordinates = coordinates ?: throw Util.missingProperty("coordinates", "coordinates",
              reader)
      )
    else {
      val localConstructor: Constructor<GeoPoint> = this.constructorRef ?:
          GeoPoint::class.java.getDeclaredConstructor(String::class.java, List::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      localConstructor.newInstance(
          type,
          coordinates ?: throw Util.missingProperty("coordinates", "coordinates", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: GeoPoint?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("coordinates")
    listOfDoubleAdapter.toJson(writer, value_.coordinates)
    writer.endObject()
  }
}
