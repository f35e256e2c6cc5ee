/*
 * Maps Run to and from a snake_case JSON object of 22 keys, with one adapter per value type shared
 * by all properties of that type. fromJson reads keys in any order into nullable locals and throws
 * on a JSON null for a non-null property. It clears a bit in mask0 for each of the 13 defaulted
 * properties it meets. After the object ends, the required properties are checked, and the mask
 * chooses between the primary constructor and a cached reflective default-argument constructor.
 * toJson writes every key in one fixed order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

class RunJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Run>() {

    /**
     * A key's position here is both the case number selectName returns and its constructor
     * parameter position, so a key's index is also its bit in mask0 (squad_id, index 2, owns bit
     * value 4).
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "user_id", "squad_id", "city_id", "started_at", "ended_at",
        "duration_s", "duration_net_s", "distance_m", "avg_pace_s_per_km", "closed_loop",
        "loop_perimeter_m", "loop_area_m2", "status", "contributes_to_dominance", "uploaded_at",
        "rejection_reason", "counts_for_territory", "attribution_deadline", "attributed_at",
        "revision", "revised_at",
    )

    /**
     * Also serves userId and status; the nullable, Instant and Double adapters below are likewise
     * shared across properties of the same type.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "squadId")
    private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(), "startedAt")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "durationS")
    /**
     * Requested with the boxed class so that a JSON null is accepted; intAdapter above uses the
     * primitive class and rejects null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "durationNetS")
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "distanceM")
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "avgPaceSPerKm")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "closedLoop")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "countsForTerritory")
    private val nullableInstantAdapter: JsonAdapter<Instant?> =
        moshi.adapter(Instant::class.java, emptySet(), "attributionDeadline")

    override fun toString(): String = "GeneratedJsonAdapter(Run)"

    @Volatile
    private var constructorRef: Constructor<Run>? = null

    override fun fromJson(reader: JsonReader): Run {
        // A cleared bit marks a defaulted parameter that was present in the JSON.
        var mask0 = -1
        // Seed the defaults for the fields that have them.
        var contributesToDominance: Boolean? = false

        var id: String? = null
        var userId: String? = null
        var squadId: String? = null
        var cityId: String? = null
        var startedAt: Instant? = null
        var endedAt: Instant? = null
        var durationS: Int? = null
        var durationNetS: Int? = null
        var distanceM: Double? = null
        var avgPaceSPerKm: Double? = null
        var closedLoop: Boolean? = null
        var loopPerimeterM: Double? = null
        var loopAreaM2: Double? = null
        var status: String? = null
        var uploadedAt: Instant? = null
        var rejectionReason: String? = null
        var countsForTerritory: Boolean? = null
        var attributionDeadline: Instant? = null
        var attributedAt: Instant? = null
        var revision: Int? = null
        var revisedAt: Instant? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields do not
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }

                // A JSON null for a required property fails here at once; an absent one fails
                // later through missingProperty, after the whole object is read.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)

                1 -> userId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("userId", "user_id", reader)

                2 -> {
                    squadId = nullableStringAdapter.fromJson(reader)
                    // -5 clears bit 2 (value 4), squadId's position. The bit clears even for a
                    // JSON null, so an explicit null is passed instead of Run's default.
                    mask0 = mask0 and -5
                }

                3 -> {
                    cityId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -9
                }

                // Timestamps are parsed by the Instant adapter registered on the Moshi instance;
                // this class supplies no format of its own.
                4 -> startedAt = instantAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("startedAt", "started_at", reader)

                5 -> endedAt = instantAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("endedAt", "ended_at", reader)

                6 -> durationS = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("durationS", "duration_s", reader)

                7 -> {
                    durationNetS = nullableIntAdapter.fromJson(reader)
                    // -129 clears bit 7 (128). Each defaulted case clears the value 1 shifted left
                    // by its key index, so -513 is bit 9 and -2049 is bit 11.
                    mask0 = mask0 and -129
                }

                8 -> distanceM = doubleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("distanceM", "distance_m", reader)

                9 -> {
                    avgPaceSPerKm = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and -513
                }

                10 -> closedLoop = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("closedLoop", "closed_loop", reader)

                11 -> {
                    loopPerimeterM = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and -2049
                }

                12 -> {
                    loopAreaM2 = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and -4097
                }

                13 -> status = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("status", "status", reader)

                14 -> {
                    // Unlike the other defaulted properties this one is non-null, so a JSON null
                    // throws instead of clearing the bit.
                    contributesToDominance = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "contributesToDominance",
                            "contributes_to_dominance",
                            reader,
                        )
                    mask0 = mask0 and -16385
                }

                15 -> uploadedAt = instantAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("uploadedAt", "uploaded_at", reader)

                16 -> {
                    rejectionReason = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and -65537
                }

                17 -> {
                    countsForTerritory = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and -131073
                }

                18 -> {
                    attributionDeadline = nullableInstantAdapter.fromJson(reader)
                    mask0 = mask0 and -262145
                }

                19 -> {
                    attributedAt = nullableInstantAdapter.fromJson(reader)
                    mask0 = mask0 and -524289
                }

                20 -> {
                    revision = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and -1048577
                }

                21 -> {
                    revisedAt = nullableInstantAdapter.fromJson(reader)
                    mask0 = mask0 and -2097153
                }
            }
        }
        // The whole object is consumed before any required check, so a missing-property error
        // always refers to the finished object.
        reader.endObject()

        // -4151949 is -1 with all 13 defaulted bits cleared (their values sum to 4151948), meaning
        // every defaulted key appeared. Example: omit only revision and bit 20 (1048576) stays
        // set, giving -3103373, so control falls to the reflective path and Run's default fills
        // revision.
        if (mask0 == -4151949) {
            // Arguments are evaluated in order, so when several required keys are absent the first
            // one in parameter order is reported. contributesToDominance!! cannot fail, because
            // the local starts as false and case 14 stores only non-null values.
            return Run(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                squadId = squadId,
                cityId = cityId,
                startedAt = startedAt ?: throw Util.missingProperty("startedAt", "started_at", reader),
                endedAt = endedAt ?: throw Util.missingProperty("endedAt", "ended_at", reader),
                durationS = durationS
                    ?: throw Util.missingProperty("durationS", "duration_s", reader),
                durationNetS = durationNetS,
                distanceM = distanceM
                    ?: throw Util.missingProperty("distanceM", "distance_m", reader),
                avgPaceSPerKm = avgPaceSPerKm,
                closedLoop = closedLoop
                    ?: throw Util.missingProperty("closedLoop", "closed_loop", reader),
                loopPerimeterM = loopPerimeterM,
                loopAreaM2 = loopAreaM2,
                status = status ?: throw Util.missingProperty("status", "status", reader),
                contributesToDominance = contributesToDominance!!,
                uploadedAt = uploadedAt ?: throw Util.missingProperty("uploadedAt", "uploaded_at", reader),
                rejectionReason = rejectionReason,
                countsForTerritory = countsForTerritory,
                attributionDeadline = attributionDeadline,
                attributedAt = attributedAt,
                revision = revision,
                revisedAt = revisedAt,
            )
        }

        // This is Kotlin's synthetic default constructor: the 22 declared parameters, then the Int
        // mask and a DefaultConstructorMarker. Non-null Int, Double and Boolean appear as
        // primitive classes and nullable ones as boxed classes. Any mismatch with Run's parameter
        // list makes getDeclaredConstructor throw NoSuchMethodException.
        val ctor = constructorRef ?: Run::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Instant::class.java,
            Instant::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaObjectType,
            Double::class.javaPrimitiveType,
            Double::class.javaObjectType,
            Boolean::class.javaPrimitiveType,
            Double::class.javaObjectType,
            Double::class.javaObjectType,
            String::class.java,
            Boolean::class.javaPrimitiveType,
            Instant::class.java,
            String::class.java,
            Boolean::class.javaObjectType,
            Instant::class.java,
            Instant::class.java,
            Int::class.javaObjectType,
            Instant::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }

        // Required values are checked again here because this path runs whenever any defaulted key
        // was absent. contributesToDominance is passed even when its key is absent. Its slot is a
        // primitive boolean, which newInstance cannot fill with null, so the seeded false fills it
        // while the still-set bit 14 makes the constructor use Run's default. The trailing null
        // fills the marker slot.
        return ctor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            userId ?: throw Util.missingProperty("userId", "user_id", reader),
            squadId,
            cityId,
            startedAt ?: throw Util.missingProperty("startedAt", "started_at", reader),
            endedAt ?: throw Util.missingProperty("endedAt", "ended_at", reader),
            durationS ?: throw Util.missingProperty("durationS", "duration_s", reader),
            durationNetS,
            distanceM ?: throw Util.missingProperty("distanceM", "distance_m", reader),
            avgPaceSPerKm,
            closedLoop ?: throw Util.missingProperty("closedLoop", "closed_loop", reader),
            loopPerimeterM,
            loopAreaM2,
            status ?: throw Util.missingProperty("status", "status", reader),
            contributesToDominance,
            uploadedAt ?: throw Util.missingProperty("uploadedAt", "uploaded_at", reader),
            rejectionReason,
            countsForTerritory,
            attributionDeadline,
            attributedAt,
            revision,
            revisedAt,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: Run?) {
        // A null Run is rejected instead of written; wrap the adapter with nullSafe() to allow it.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Writes every property under the same snake_case key that fromJson reads, in options
        // order. Nullable properties go through the nullable adapters, so a null value is handed
        // to the writer and not rejected.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("squad_id")
        nullableStringAdapter.toJson(writer, value_.squadId)
        writer.name("city_id")
        nullableStringAdapter.toJson(writer, value_.cityId)
        writer.name("started_at")
        instantAdapter.toJson(writer, value_.startedAt)
        writer.name("ended_at")
        instantAdapter.toJson(writer, value_.endedAt)
        writer.name("duration_s")
        intAdapter.toJson(writer, value_.durationS)
        writer.name("duration_net_s")
        nullableIntAdapter.toJson(writer, value_.durationNetS)
        writer.name("distance_m")
        doubleAdapter.toJson(writer, value_.distanceM)
        writer.name("avg_pace_s_per_km")
        nullableDoubleAdapter.toJson(writer, value_.avgPaceSPerKm)
        writer.name("closed_loop")
        booleanAdapter.toJson(writer, value_.closedLoop)
        writer.name("loop_perimeter_m")
        nullableDoubleAdapter.toJson(writer, value_.loopPerimeterM)
        writer.name("loop_area_m2")
        nullableDoubleAdapter.toJson(writer, value_.loopAreaM2)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("contributes_to_dominance")
        booleanAdapter.toJson(writer, value_.contributesToDominance)
        writer.name("uploaded_at")
        instantAdapter.toJson(writer, value_.uploadedAt)
        writer.name("rejection_reason")
        nullableStringAdapter.toJson(writer, value_.rejectionReason)
        writer.name("counts_for_territory")
        nullableBooleanAdapter.toJson(writer, value_.countsForTerritory)
        writer.name("attribution_deadline")
        nullableInstantAdapter.toJson(writer, value_.attributionDeadline)
        writer.name("attributed_at")
        nullableInstantAdapter.toJson(writer, value_.attributedAt)
        writer.name("revision")
        nullableIntAdapter.toJson(writer, value_.revision)
        writer.name("revised_at")
        nullableInstantAdapter.toJson(writer, value_.revisedAt)
        writer.endObject()
    }
}
