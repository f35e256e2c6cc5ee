/*
 * Converts a Runslot to and from JSON, mapping snake_case keys onto its properties. While reading,
 * it keeps values in locals and records in an int mask which of the six properties that have
 * constructor defaults appeared in the input. When all six appeared, it calls the normal
 * constructor. Otherwise it calls Kotlin's synthetic defaults constructor through reflection,
 * passing the mask so that absent properties take their defaults. That constructor is looked up
 * once and cached in a field that every later call shares.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class RunslotJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Runslot>() {
    /**
     * Index order here fixes the branch numbers in fromJson, from 0 for "id" to 10 for
     * "inset_area_m2", while -1 means an unknown key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "city_id", "name",
        "geometry", "perimeter_m", "area_m2", "seed_multiplier", "current_multiplier",
        "interior_point", "inset_perimeter_m", "inset_area_m2")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
        emptySet(), "name")

    private val geoPolygonAdapter: JsonAdapter<GeoPolygon> = moshi.adapter<GeoPolygon>(GeoPolygon::class.java, emptySet(),
        "geometry")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.java,
        emptySet(), "perimeterM")

    /**
     * The boxed Double type lets this adapter yield null, unlike doubleAdapter, which serves the
     * three non-null doubles.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter<Double?>(Double::class.javaObjectType,
        emptySet(), "currentMultiplier")

    private val nullableGeoPointAdapter: JsonAdapter<GeoPoint?> = moshi.adapter<GeoPoint?>(GeoPoint::class.java,
        emptySet(), "interiorPoint")

    @Volatile
    private var constructorRef: Constructor<Runslot>? = null

    public override fun toString(): String = buildString(29) {
            append("GeneratedJsonAdapter(").append("Runslot").append(')') }

    public override fun fromJson(reader: JsonReader): Runslot {
        var id: String? = null
        var cityId: String? = null
        var name: String? = null
        var geometry: GeoPolygon? = null
        var perimeterM: Double? = null
        var areaM2: Double? = null
        // Starts at 0.0 rather than null because the reflective call passes it into a primitive
        // double slot, which could not take null when the key is absent.
        var seedMultiplier: Double? = 0.0
        var currentMultiplier: Double? = null
        var interiorPoint: GeoPoint? = null
        var insetPerimeterM: Double? = null
        var insetAreaM2: Double? = null
        // Starts with every bit set. Reading a defaulted property clears the bit at that
        // property's constructor parameter position, for example bit 2 for name and bit 6 for
        // seedMultiplier. Required properties never touch the mask.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)

                1 -> cityId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cityId",
                        "city_id", reader)

                // Even an explicit JSON null clears bit 2, so a null name in the input replaces
                // the constructor default instead of falling back to it.
                2 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    // $mask 0xfffffffb
                    mask = mask and 0xfffffffbu.toInt()
                }
                3 -> geometry = geoPolygonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("geometry",
                        "geometry", reader)

                4 -> perimeterM = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("perimeterM",
                        "perimeter_m", reader)

                5 -> areaM2 = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("areaM2",
                        "area_m2", reader)

                // Unlike the other defaulted properties, an explicit null here throws, because
                // seedMultiplier is non-null.
                6 -> {
                    seedMultiplier = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seedMultiplier",
                            "seed_multiplier", reader)
                    // $mask 0xffffffbf
                    mask = mask and 0xffffffbfu.toInt()
                }
                7 -> {
                    currentMultiplier = nullableDoubleAdapter.fromJson(reader)
                    // $mask 0xffffff7f
                    mask = mask and 0xffffff7fu.toInt()
                }
                8 -> {
                    interiorPoint = nullableGeoPointAdapter.fromJson(reader)
                    // $mask 0xfffffeff
                    mask = mask and 0xfffffeffu.toInt()
                }
                9 -> {
                    insetPerimeterM = nullableDoubleAdapter.fromJson(reader)
                    // $mask 0xfffffdff
                    mask = mask and 0xfffffdffu.toInt()
                }
                10 -> {
                    insetAreaM2 = nullableDoubleAdapter.fromJson(reader)
                    // $mask 0xfffffbff
                    mask = mask and 0xfffffbffu.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffff83b is -1 with bits 2 and 6 to 10 cleared, so it matches only when every
        // defaulted key was read. A payload lacking only seed_multiplier leaves bit 6 set, giving
        // 0xfffff87b, and takes the reflective path below.
        if (mask == 0xfffff83bu.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return Runslot(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                cityId = cityId ?: throw Util.missingProperty("cityId", "city_id", reader),
                geometry = geometry ?: throw Util.missingProperty("geometry", "geometry", reader),
                perimeterM = perimeterM ?: throw Util.missingProperty("perimeterM", "perimeter_m",
                    reader),
                areaM2 = areaM2 ?: throw Util.missingProperty("areaM2", "area_m2", reader),
                seedMultiplier = seedMultiplier!!,
                name = name,
                currentMultiplier = currentMultiplier,
                interiorPoint = interiorPoint,
                insetPerimeterM = insetPerimeterM,
                insetAreaM2 = insetAreaM2
            )
        }
        // Reflectively invoke the synthetic defaults constructor, using the masks
        var localConstructor = this.constructorRef
        // Parameter types follow constructor order: primitive double for non-null doubles, boxed
        // Double for nullable ones, then the int mask and the marker type.
        if (localConstructor == null) {
            localConstructor =
                Runslot::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, GeoPolygon::class.java, Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType, Double::class.javaPrimitiveType, Double::class.javaObjectType,
                GeoPoint::class.java, Double::class.javaObjectType, Double::class.javaObjectType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            // Threads that race here each find the same constructor, so overwriting the cache is
            // harmless.
            this.constructorRef = localConstructor
        }
        // Missing required keys still throw before the reflective call. Values passed for absent
        // defaulted properties are ignored because their mask bits are set. The trailing null
        // fills the marker slot.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            cityId ?: throw Util.missingProperty("cityId", "city_id", reader),
            name,
            geometry ?: throw Util.missingProperty("geometry", "geometry", reader),
            perimeterM ?: throw Util.missingProperty("perimeterM", "perimeter_m", reader),
            areaM2 ?: throw Util.missingProperty("areaM2", "area_m2", reader),
            seedMultiplier,
            currentMultiplier,
            interiorPoint,
            insetPerimeterM,
            insetAreaM2,
            mask,
            null
        )
    }

    /**
     * Writes all eleven keys in a fixed order no matter which were present when reading, so
     * defaults filled in by fromJson come out as explicit values.
     */
    public override fun toJson(writer: JsonWriter, value_: Runslot?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("city_id")
        stringAdapter.toJson(writer, value_.cityId)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("geometry")
        geoPolygonAdapter.toJson(writer, value_.geometry)
        writer.name("perimeter_m")
        doubleAdapter.toJson(writer, value_.perimeterM)
        writer.name("area_m2")
        doubleAdapter.toJson(writer, value_.areaM2)
        writer.name("seed_multiplier")
        doubleAdapter.toJson(writer, value_.seedMultiplier)
        writer.name("current_multiplier")
        nullableDoubleAdapter.toJson(writer, value_.currentMultiplier)
        writer.name("interior_point")
        nullableGeoPointAdapter.toJson(writer, value_.interiorPoint)
        writer.name("inset_perimeter_m")
        nullableDoubleAdapter.toJson(writer, value_.insetPerimeterM)
        writer.name("inset_area_m2")
        nullableDoubleAdapter.toJson(writer, value_.insetAreaM2)
        writer.endObject()
    }
}
