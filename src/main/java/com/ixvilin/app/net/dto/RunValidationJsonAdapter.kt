/*
 * Converts RunValidation to and from JSON with Moshi, passing each field to a child adapter
 * fetched once when the adapter is built. Reading collects values into locals by key index and
 * rejects nulls or absence for the three required fields. It also records in a bit mask which
 * optional keys appeared. That mask decides between the primary constructor and Kotlin's synthetic
 * defaults constructor, which is found by reflection on first use and then cached. Writing emits
 * all seven keys in a fixed order and refuses a null object.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

class RunValidationJsonAdapter(moshi: Moshi) : JsonAdapter<RunValidation>() {
    /**
     * Key order here fixes the indices that selectName returns and that fromJson matches on, so
     * reordering one without the other misroutes values.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("run_id", "decision", "physics_check", "gps_quality", "sensor_consistency", "flags", "validated_at")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "runId")
    /**
     * Same lookup as stringAdapter, but null results are kept here for the optional strings rather
     * than rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "physicsCheck")
    private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(),
            "flags"
        )
    /**
     * Moshi has no built-in adapter for Instant, so one must be registered with the given Moshi
     * instance or building this adapter fails.
     */
    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(), "validatedAt")

    @Volatile
    private var constructorRef: Constructor<RunValidation>? = null

    override fun toString(): String = buildString(35) { append("GeneratedJsonAdapter(").append("RunValidation").append(')') }

    override fun fromJson(reader: JsonReader): RunValidation {
        var runId: String? = null
        var decision: String? = null
        var physicsCheck: String? = null
        var gpsQuality: String? = null
        var sensorConsistency: String? = null
        var flags: Map<String, Any?>? = null
        var validatedAt: Instant? = null
        // Starts with all bits set; bits 2 to 5 match the parameter positions of the four optional
        // fields and are cleared as their keys are read, even when the value is null.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    runId = stringAdapter.fromJson(reader)
                    // A key present with a null value fails here, while a key that never appears
                    // fails later as a missing property.
                    if (runId == null) throw Util.unexpectedNull("runId", "run_id", reader)
                }
                1 -> {
                    decision = stringAdapter.fromJson(reader)
                    if (decision == null) throw Util.unexpectedNull("decision", "decision", reader)
                }
                2 -> {
                    physicsCheck = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    gpsQuality = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    sensorConsistency = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    flags = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    validatedAt = instantAdapter.fromJson(reader)
                    if (validatedAt == null) throw Util.unexpectedNull("validatedAt", "validated_at", reader)
                }
                -1 -> {
                    // Unrecognised keys are skipped together with their values, so extra keys do
                    // not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All optional fields present: call the primary constructor directly.
        if (mask == 0xffffffc3.toInt()) {
            // Clearing 4, 8, 16 and 32 from -1 leaves 0xffffffc3; if gps_quality were absent, bit
            // 8 stays set, giving 0xffffffcb, and the defaults path below runs instead.
            return RunValidation(
                runId = runId ?: throw Util.missingProperty("runId", "run_id", reader),
                decision = decision ?: throw Util.missingProperty("decision", "decision", reader),
                physicsCheck = physicsCheck,
                gpsQuality = gpsQuality,
                sensorConsistency = sensorConsistency,
                flags = flags,
                validatedAt = validatedAt ?: throw Util.missingProperty("validatedAt", "validated_at", reader),
            )
        }

        // Otherwise use the synthetic defaults constructor with the presence mask.
        @Suppress("UNCHECKED_CAST")
        val ctor = constructorRef ?: RunValidation::class.java
            .getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, Map::class.java, Instant::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            .also { constructorRef = it }
        // Each set mask bit makes the synthetic constructor use that parameter's declared default,
        // null for all four here; the trailing null fills the constructor-marker slot.
        return ctor.newInstance(
            runId ?: throw Util.missingProperty("runId", "run_id", reader),
            decision ?: throw Util.missingProperty("decision", "decision", reader),
            physicsCheck,
            gpsQuality,
            sensorConsistency,
            flags,
            validatedAt ?: throw Util.missingProperty("validatedAt", "validated_at", reader),
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: RunValidation?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Every key is named on each call; whether null optional values reach the output depends
        // on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("run_id")
        stringAdapter.toJson(writer, value_.runId)
        writer.name("decision")
        stringAdapter.toJson(writer, value_.decision)
        writer.name("physics_check")
        nullableStringAdapter.toJson(writer, value_.physicsCheck)
        writer.name("gps_quality")
        nullableStringAdapter.toJson(writer, value_.gpsQuality)
        writer.name("sensor_consistency")
        nullableStringAdapter.toJson(writer, value_.sensorConsistency)
        writer.name("flags")
        nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.flags)
        writer.name("validated_at")
        instantAdapter.toJson(writer, value_.validatedAt)
        writer.endObject()
    }
}
