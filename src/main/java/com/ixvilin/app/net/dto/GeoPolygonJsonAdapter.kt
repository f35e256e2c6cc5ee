/*
 * Reads and writes GeoPolygon JSON objects that have "type" and "coordinates" keys. While reading,
 * a mask records whether "type" was present. With it, the plain constructor is called. Without it,
 * a cached reflective default-argument constructor fills in "Polygon". Coordinates have no
 * default, so they must be present and non-null. Writing always outputs both keys in a fixed
 * order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GeoPolygonJsonAdapter(moshi: Moshi) : JsonAdapter<GeoPolygon>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "coordinates")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  /**
   * Decodes three levels of nesting: a list of rings, each ring a list of positions, and each
   * position a list of doubles. No check of ring count, position length or ring closure is made
   * here.
   */
  private val listOfListOfListOfDoubleAdapter: JsonAdapter<List<List<List<Double>>>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      Types.newParameterizedType(List::class.java, Types.newParameterizedType(List::class.java,
      Double::class.javaObjectType))), emptySet(), "coordinates")

  @Volatile
  private var constructorRef: Constructor<GeoPolygon>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("GeoPolygon").append(')') }

  override fun fromJson(reader: JsonReader): GeoPolygon {
    var type: String? = null
    var coordinates: List<List<List<Double>>>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          type = stringAdapter.fromJson(reader)
          if (type == null) {
            throw Util.unexpectedNull("type", "type", reader)
          }

          // Clearing bit 0 records that type was supplied, which leaves the mask at -2
          // (0xfffffffe).
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // Null coordinates fail immediately. An absent key fails only after endObject, when the
          // constructor arguments are built.
          coordinates = listOfListOfListOfDoubleAdapter.fromJson(reader) ?: throw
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
    return if (mask0 == 0xfffffffe.toInt())
      GeoPolygon(
          type = type as String,
          coordinates = coordinates ?: throw Util.missingProperty("coordinates", "coordinates",
              reader)
      )
    else {
      // This reflection path runs when type is missing. Kotlin's default-argument constructor
      // takes the two values, the mask and a null marker. Because bit 0 is still set, it
      // substitutes "Polygon" for the null type.
      val localConstructor: Constructor<GeoPolygon> = this.constructorRef ?:
          GeoPolygon::class.java.getDeclaredConstructor(String::class.java, List::class.java,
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

  override fun toJson(writer: JsonWriter, value_: GeoPolygon?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("coordinates")
    listOfListOfListOfDoubleAdapter.toJson(writer, value_.coordinates)
    writer.endObject()
  }
}
