/*
 * Converts between JSON objects with snake_case keys and SquadStats. fromJson records in a bitmask
 * which of the three keys it found and uses that mask to pick either the plain constructor or a
 * cached reflective defaults constructor. toJson writes all three keys back in fixed order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SquadStatsJsonAdapter(moshi: Moshi) : JsonAdapter<SquadStats>() {
    /**
     * The position of each name here is the index selectName returns, which the when branches
     * below rely on.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of(
            "ground_30d",
            "bastion_count",
            "city_rank",
            )

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "ground30d")

    /**
     * bastion_count and city_rank both decode through this single boxed Int adapter.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "bastionCount")
    
    @Volatile
    private var constructorRef: Constructor<SquadStats>? = null
    
    override fun toString(): String = "GeneratedJsonAdapter(SquadStats)"
    
    public override fun fromJson(reader: JsonReader): SquadStats? {

        var ground30d: Double? = null
        var bastionCount: Int? = null
        var cityRank: Int? = null
        // Every bit begins set; finding ground_30d clears bit 0, bastion_count bit 1 and city_rank
        // bit 2, so a bit left set marks a missing key.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // ground_30d
                    ground30d = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // bastion_count
                    bastionCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // city_rank
                    cityRank = nullableIntAdapter.fromJson(reader)
                    // Example: with only city_rank present the mask ends as 0xfffffffb, not the
                    // all-present value, so the reflective path is taken.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 has only the three low bits cleared, which happens only when all three keys
        // were read.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return SquadStats(
                    ground30d = ground30d,
                    bastionCount = bastionCount,
                    cityRank = cityRank,
                    )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<SquadStats> = this.constructorRef ?:
                SquadStats::class.java.getDeclaredConstructor(
                    Double::class.javaObjectType,
                    Int::class.javaObjectType,
                    Int::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            
            // The mask lets the synthetic constructor substitute the declared default for each
            // parameter whose bit is still set.
            return localConstructor.newInstance(
                ground30d,
                bastionCount,
                cityRank,
                mask0,
                 /* DefaultConstructorMarker */ null)
        }
    }
    public override fun toJson(writer: JsonWriter, value_: SquadStats?) {
        if (value_ == null) {
            // Writing a null SquadStats is refused here instead of producing JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ground_30d")
        nullableDoubleAdapter.toJson(writer, value_.ground30d)
        writer.name("bastion_count")
        nullableIntAdapter.toJson(writer, value_.bastionCount)
        writer.name("city_rank")
        nullableIntAdapter.toJson(writer, value_.cityRank)
        writer.endObject()
    }
}
