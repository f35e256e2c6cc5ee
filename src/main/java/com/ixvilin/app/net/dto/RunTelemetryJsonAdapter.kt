/*
 * Converts RunTelemetry to and from a JSON object whose four keys are the snake_case names,
 * passing each value to a Moshi adapter that is looked up once at construction. Reading fills four
 * nullable locals in whatever key order arrives and builds the object only after the closing
 * brace, so every key is required. Writing emits the keys in a fixed order. Both directions need
 * non-null data: a JSON null field or a null object to write raises an error.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.time.Instant

class RunTelemetryJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RunTelemetry>() {
    /**
     * The order of these names is the contract with fromJson: selectName returns the index of the
     * matching name, so the when branches 0 to 3 must stay in this same order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "peak_footprint_mb",
            "last_footprint_mb",
            "sample_count",
            "last_sample_at",
        )

    /**
     * One adapter serves both footprint fields; the trailing name only labels the lookup.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(
            Double::class.javaPrimitiveType!!,
            emptySet(),
            "peakFootprintMb",
        )

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.javaPrimitiveType!!,
            emptySet(),
            "sampleCount",
        )

    private val instantAdapter: JsonAdapter<Instant> =
        moshi.adapter(
            Instant::class.java,
            emptySet(),
            "lastSampleAt",
        )

    override fun toString(): String =
        buildString(34) {
            append("GeneratedJsonAdapter(").append("RunTelemetry").append(')')
        }

    /**
     * Each local stays null until its key is read, so null means absent. A repeated key simply
     * overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): RunTelemetry {
        var peakFootprintMb: Double? = null
        var lastFootprintMb: Double? = null
        var sampleCount: Int? = null
        var lastSampleAt: Instant? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null is rejected here with unexpectedNull, which is separate
                // from the error for a key that never appears.
                0 ->
                    peakFootprintMb =
                        doubleAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "peakFootprintMb",
                                "peak_footprint_mb",
                                reader,
                            )

                1 ->
                    lastFootprintMb =
                        doubleAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "lastFootprintMb",
                                "last_footprint_mb",
                                reader,
                            )

                2 ->
                    sampleCount =
                        intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "sampleCount",
                                "sample_count",
                                reader,
                            )

                3 ->
                    lastSampleAt =
                        instantAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "lastSampleAt",
                                "last_sample_at",
                                reader,
                            )

                -1 -> {
                    // On -1 the unknown name has not been consumed yet, so it is skipped before
                    // its value. For example, {"extra":1,"sample_count":3} drops extra and keeps
                    // 3.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys surface here, after endObject. With only sample_count present, the first
        // check throws missingProperty for peakFootprintMb.
        return RunTelemetry(
            peakFootprintMb =
                peakFootprintMb
                    ?: throw Util.missingProperty(
                        "peakFootprintMb",
                        "peak_footprint_mb",
                        reader,
                    ),
            lastFootprintMb =
                lastFootprintMb
                    ?: throw Util.missingProperty(
                        "lastFootprintMb",
                        "last_footprint_mb",
                        reader,
                    ),
            sampleCount =
                sampleCount
                    ?: throw Util.missingProperty(
                        "sampleCount",
                        "sample_count",
                        reader,
                    ),
            lastSampleAt =
                lastSampleAt
                    ?: throw Util.missingProperty(
                        "lastSampleAt",
                        "last_sample_at",
                        reader,
                    ),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: RunTelemetry?,
    ) {
        // A null object is refused rather than written as JSON null; callers that want JSON null
        // must use nullSafe(), as the message says.
        if (value == null) {
            throw kotlin.NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options list, and each value goes through the
        // adapter chosen for its type.
        writer.beginObject()
        writer.name("peak_footprint_mb")
        doubleAdapter.toJson(writer, value.peakFootprintMb)
        writer.name("last_footprint_mb")
        doubleAdapter.toJson(writer, value.lastFootprintMb)
        writer.name("sample_count")
        intAdapter.toJson(writer, value.sampleCount)
        writer.name("last_sample_at")
        instantAdapter.toJson(writer, value.lastSampleAt)
        writer.endObject()
    }
}
