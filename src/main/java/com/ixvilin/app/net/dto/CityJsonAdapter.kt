/*
 * Converts City to and from JSON. fromJson reads each key into a local nullable holder and records
 * in mask0 whether the defaulted launch_date key appeared. After the object closes, it either
 * calls the City constructor directly or, when launch_date was absent, calls a cached reflective
 * constructor so that Kotlin applies the default. toJson writes all seven keys in a fixed order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CityJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<City>() {
    /**
     * The key order here fixes the indices that selectName returns in fromJson, so reordering it
     * requires changing the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "slug", "name",
        "country_code", "centroid", "is_live", "launch_date")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val geoPointAdapter: JsonAdapter<GeoPoint> = moshi.adapter(GeoPoint::class.java,
        emptySet(), "centroid")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "isLive")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "launchDate")

    @Volatile
    private var constructorRef: Constructor<City>? = null

    override fun toString(): String = buildString(26) {
            append("GeneratedJsonAdapter(").append("City").append(')')
        }

    override fun fromJson(reader: JsonReader): City {
        var id: String? = null
        var slug: String? = null
        var name: String? = null
        var countryCode: String? = null
        var centroid: GeoPoint? = null
        var isLive: Boolean? = null
        var launchDate: String? = null
        // Every bit starts set, meaning each defaulted parameter uses its default; only bit 6, for
        // launchDate, is ever cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                1 -> slug = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slug",
                        "slug", reader)
                2 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                // Required keys reject an explicit null immediately, and a later duplicate key
                // overwrites the earlier value.
                3 -> countryCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("countryCode",
                        "country_code", reader)
                4 -> centroid = geoPointAdapter.fromJson(reader) ?: throw Util.unexpectedNull("centroid",
                        "centroid", reader)
                5 -> isLive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isLive",
                        "is_live", reader)
                6 -> {
                    // An explicit null counts as present, so launchDate becomes null through the
                    // direct constructor path rather than through the default.
                    launchDate = nullableStringAdapter.fromJson(reader)
                    // $mask inversion for nullable @param
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, with launch_date present, mask0 is -1 with bit 0x40 cleared, which equals
        // 0xffffffbf, so the direct call is taken; without the key mask0 stays -1 and control
        // falls through to reflection.
        if (mask0 == 0xffffffbf.toInt()) {
            // All parameters with default values are present, constructor can be called directly.
            return City(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                slug = slug ?: throw Util.missingProperty("slug", "slug", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                countryCode = countryCode ?: throw Util.missingProperty("countryCode",
                        "country_code", reader),
                centroid = centroid ?: throw Util.missingProperty("centroid", "centroid", reader),
                isLive = isLive ?: throw Util.missingProperty("isLive", "is_live", reader),
                launchDate = launchDate
            )
        }

        // Reflection call
        val localConstructor = constructorRef ?: City::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                GeoPoint::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        // Arguments follow the declared constructor order, then come the mask, whose set bit 6
        // tells the constructor to use launchDate's default, and null for the marker parameter;
        // missing required keys still throw missingProperty before the call.
        val result = localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            slug ?: throw Util.missingProperty("slug", "slug", reader),
            name ?: throw Util.missingProperty("name", "name", reader),
            countryCode ?: throw Util.missingProperty("countryCode", "country_code", reader),
            centroid ?: throw Util.missingProperty("centroid", "centroid", reader),
            isLive ?: throw Util.missingProperty("isLive", "is_live", reader),
            launchDate,
            mask0,
            null
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value_: City?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("slug")
        stringAdapter.toJson(writer, value_.slug)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("country_code")
        stringAdapter.toJson(writer, value_.countryCode)
        writer.name("centroid")
        geoPointAdapter.toJson(writer, value_.centroid)
        writer.name("is_live")
        booleanAdapter.toJson(writer, value_.isLive)
        // launch_date is always handed to the writer, as null when launchDate is null; whether the
        // key then appears depends on the writer's serializeNulls setting.
        writer.name("launch_date")
        nullableStringAdapter.toJson(writer, value_.launchDate)
        writer.endObject()
    }
}
