/*
 * Converts GroundEvent objects to and from JSON objects with snake_case keys, handing each value
 * to a Moshi adapter that is built once in the constructor. Reading puts each key's value into a
 * nullable local, chosen by the key's position in options, and skips unknown keys. It throws when
 * a required key is missing or holds null. A bit mask records whether squad_id appeared: if it
 * did, the constructor is called directly; if not, a cached reflective constructor lets
 * GroundEvent apply its own default for squadId. Writing always emits all ten keys in a fixed
 * order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

internal class GroundEventJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GroundEvent>() {
    /**
     * The position of a name in this list is the index that selectName returns, so the when
     * branches in fromJson must follow the same order; adding a key means adding it here and
     * adding a branch there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "run_id",
        "squad_id", "runslot_id", "city_id", "coverage_m", "encircled_bonus_m",
        "closed_loop", "ground_points", "occurred_at")

    /**
     * The last argument names the property in lookup error messages; a JSON null read through this
     * adapter is rejected in fromJson for every required key.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "squadId")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
        emptySet(), "coverageM")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "closedLoop")

    /**
     * Moshi has no built-in Instant support, so this lookup needs an Instant adapter registered on
     * the given Moshi instance.
     */
    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
        emptySet(), "occurredAt")

    /**
     * A capacity of 33 is the exact length of the result: 21 characters for the prefix, 11 for the
     * class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("GroundEvent").append(')')
    }

    @Volatile
    private var constructorRef: Constructor<GroundEvent>? = null

    override fun fromJson(reader: JsonReader): GroundEvent {
        reader.beginObject()
        var id: String? = null
        var runId: String? = null
        var squadId: String? = null
        var runslotId: String? = null
        var cityId: String? = null
        var coverageM: Double? = null
        var encircledBonusM: Double? = null
        var closedLoop: Boolean? = null
        var groundPoints: Double? = null
        var occurredAt: Instant? = null
        // All bits start set, and a set bit means "use the default" for the matching constructor
        // parameter; only bit 2, for squadId as the third parameter, is ever cleared.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // unexpectedNull reports a key that is present with a JSON null, while
                // missingProperty below reports a key that is absent; if a key appears twice, the
                // later value overwrites the earlier one.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> runId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("runId", "run_id", reader)
                // An explicit JSON null for squad_id is kept as null and still clears the bit, so
                // the default applies only when the key is absent.
                2 -> {
                    squadId = nullableStringAdapter.fromJson(reader)
                    // squad_id was present, so its default value is not needed.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> runslotId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("runslotId", "runslot_id", reader)
                4 -> cityId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("cityId", "city_id", reader)
                5 -> coverageM = doubleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("coverageM", "coverage_m", reader)
                6 -> encircledBonusM = doubleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("encircledBonusM", "encircled_bonus_m", reader)
                7 -> closedLoop = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("closedLoop", "closed_loop", reader)
                8 -> groundPoints = doubleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("groundPoints", "ground_points", reader)
                9 -> occurredAt = instantAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("occurredAt", "occurred_at", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: when squad_id is present, mask0 is -1 with bit 2 cleared, which equals
        // 0xfffffffb, so the direct call runs; when it is absent, mask0 stays -1 and control falls
        // through to the reflective call below.
        if (mask0 == 0xfffffffb.toInt()) {
            return GroundEvent(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                runId = runId ?: throw Util.missingProperty("runId", "run_id", reader),
                squadId = squadId,
                runslotId = runslotId ?: throw Util.missingProperty("runslotId", "runslot_id", reader),
                cityId = cityId ?: throw Util.missingProperty("cityId", "city_id", reader),
                coverageM = coverageM ?: throw Util.missingProperty("coverageM", "coverage_m", reader),
                encircledBonusM = encircledBonusM ?: throw Util.missingProperty("encircledBonusM",
                    "encircled_bonus_m", reader),
                closedLoop = closedLoop ?: throw Util.missingProperty("closedLoop", "closed_loop", reader),
                groundPoints = groundPoints ?: throw Util.missingProperty("groundPoints",
                    "ground_points", reader),
                occurredAt = occurredAt ?: throw Util.missingProperty("occurredAt", "occurred_at", reader)
            )
        }
        // The synthetic constructor takes the ten properties, using primitive double and boolean
        // for the non-null numeric and flag fields, followed by the Int mask and the
        // DefaultConstructorMarker; it is looked up once and then reused.
        val localConstructor = constructorRef ?:
            GroundEvent::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Instant::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        // Passing mask0 with bit 2 set makes the constructor ignore the null squadId and use its
        // declared default, while the required fields are still checked here; the trailing null
        // fills the marker slot.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            runId ?: throw Util.missingProperty("runId", "run_id", reader),
            squadId,
            runslotId ?: throw Util.missingProperty("runslotId", "runslot_id", reader),
            cityId ?: throw Util.missingProperty("cityId", "city_id", reader),
            coverageM ?: throw Util.missingProperty("coverageM", "coverage_m", reader),
            encircledBonusM ?: throw Util.missingProperty("encircledBonusM", "encircled_bonus_m", reader),
            closedLoop ?: throw Util.missingProperty("closedLoop", "closed_loop", reader),
            groundPoints ?: throw Util.missingProperty("groundPoints", "ground_points", reader),
            occurredAt ?: throw Util.missingProperty("occurredAt", "occurred_at", reader),
            mask0,
            /* DefaultConstructorMarker */ null
        )
    }

    /**
     * A null value throws instead of writing a JSON null; wrapping the adapter with nullSafe()
     * allows null.
     */
    override fun toJson(writer: JsonWriter, value_: GroundEvent?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)

        writer.name("run_id")
        stringAdapter.toJson(writer, value_.runId)

        // A null squadId is passed to the writer as a JSON null, and the writer omits it unless
        // serializeNulls is on.
        writer.name("squad_id")
        nullableStringAdapter.toJson(writer, value_.squadId)

        writer.name("runslot_id")
        stringAdapter.toJson(writer, value_.runslotId)

        writer.name("city_id")
        stringAdapter.toJson(writer, value_.cityId)

        writer.name("coverage_m")
        doubleAdapter.toJson(writer, value_.coverageM)

        writer.name("encircled_bonus_m")
        doubleAdapter.toJson(writer, value_.encircledBonusM)

        writer.name("closed_loop")
        booleanAdapter.toJson(writer, value_.closedLoop)

        writer.name("ground_points")
        doubleAdapter.toJson(writer, value_.groundPoints)

        writer.name("occurred_at")
        instantAdapter.toJson(writer, value_.occurredAt)

        writer.endObject()
    }
}
