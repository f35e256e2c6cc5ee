/*
 * Converts TrackPoint to and from a JSON object keyed t, lat, lon, alt, acc_m, speed_mps and gap.
 * fromJson reads keys in any order and records in mask0 which defaulted parameters appeared. When
 * all of them appeared it calls the primary constructor; otherwise it calls Kotlin's
 * default-argument constructor through reflection, so absent keys take TrackPoint's defaults.
 * toJson always writes all seven keys in the same order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST", "RedundantNullableReturnType", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
public class TrackPointJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TrackPoint>() {
  /**
   * Each name's position here is the index selectName returns, so the when branches in fromJson
   * depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("t", "lat", "lon", "alt",
      "acc_m", "speed_mps", "gap")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "t")

  /**
   * Shared by lat and lon, the two required doubles.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "lat")

  /**
   * Shared by alt, acc_m and speed_mps, which accept JSON null, unlike lat and lon.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "alt")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "gap")

  @Volatile
  private var constructorRef: Constructor<TrackPoint>? = null

  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("TrackPoint").append(')') }

  public override fun fromJson(reader: JsonReader): TrackPoint = reader.run {
    var t: Long? = null
    var lat: Double? = null
    var lon: Double? = null
    var alt: Double? = null
    var accM: Double? = null
    var speedMps: Double? = null
    var gap: Boolean? = null
    // A cleared bit marks a defaulted parameter that was present in the JSON.
    var mask0 = -1
    beginObject()
    while (hasNext()) {
      when (selectName(options)) {
        0 -> {
          t = longAdapter.fromJson(this)
          if (t == null) throw Util.unexpectedNull("t", "t", this)
        }
        1 -> {
          lat = doubleAdapter.fromJson(this)
          if (lat == null) throw Util.unexpectedNull("lat", "lat", this)
        }
        2 -> {
          lon = doubleAdapter.fromJson(this)
          if (lon == null) throw Util.unexpectedNull("lon", "lon", this)
        }
        3 -> {
          alt = nullableDoubleAdapter.fromJson(this)
          // Clearing bit 3 marks alt as present, even as an explicit null, so the constructor
          // keeps that null rather than applying alt's default. Bits 4, 5 and 6 do the same for
          // acc_m, speed_mps and gap. Bits 0 to 2 match t, lat and lon, which have no default and
          // stay set.
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          accM = nullableDoubleAdapter.fromJson(this)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          speedMps = nullableDoubleAdapter.fromJson(this)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          gap = nullableBooleanAdapter.fromJson(this)
          mask0 = mask0 and 0x40.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          skipValue()
        }
      }
    }
    endObject()
    // 0xffffff87 is -1 with bits 3 through 6 cleared: every optional field was present.
    if (mask0 == 0xffffff87.toInt()) {
      if (t == null) throw Util.missingProperty("t", "t", this)
      if (lat == null) throw Util.missingProperty("lat", "lat", this)
      if (lon == null) throw Util.missingProperty("lon", "lon", this)
      return@run TrackPoint(
        t = t,
        lat = lat,
        lon = lon,
        alt = alt,
        accM = accM,
        speedMps = speedMps,
        gap = gap
      )
    }
    // This constructor takes the four optionals, an int mask and a marker. The required fields are
    // still checked after the lookup, so an object missing t fails on t whichever path it takes.
    val localConstructor: Constructor<TrackPoint> = this@TrackPointJsonAdapter.constructorRef ?:
        TrackPoint::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
        Double::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType,
        Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this@TrackPointJsonAdapter.constructorRef = it }
    val tmp_t = t ?: throw Util.missingProperty("t", "t", this@run)
    val tmp_lat = lat ?: throw Util.missingProperty("lat", "lat", this@run)
    val tmp_lon = lon ?: throw Util.missingProperty("lon", "lon", this@run)
    // Bits still set in mask0 tell the constructor which optional parameters to default.
    return localConstructor.newInstance(
      tmp_t,
      tmp_lat,
      tmp_lon,
      alt,
      accM,
      speedMps,
      gap,
      mask0,
      null
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: TrackPoint?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("t")
    longAdapter.toJson(writer, value.t)
    writer.name("lat")
    doubleAdapter.toJson(writer, value.lat)
    writer.name("lon")
    doubleAdapter.toJson(writer, value.lon)
    writer.name("alt")
    // Null optionals are dropped or written as null according to the writer's serializeNulls
    // setting.
    nullableDoubleAdapter.toJson(writer, value.alt)
    writer.name("acc_m")
    nullableDoubleAdapter.toJson(writer, value.accM)
    writer.name("speed_mps")
    nullableDoubleAdapter.toJson(writer, value.speedMps)
    writer.name("gap")
    nullableBooleanAdapter.toJson(writer, value.gap)
    writer.endObject()
  }
}
