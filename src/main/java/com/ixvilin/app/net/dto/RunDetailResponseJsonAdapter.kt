/*
 * Converts RunDetailResponse to and from a JSON object with the keys run, validation and
 * ground_events, and hands each value to an adapter taken from the Moshi instance. fromJson reads
 * the values into locals in any key order and records in a bit mask which defaulted properties
 * appeared. It then builds the result directly, or through a cached reflective default-argument
 * constructor when some of them were absent.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RunDetailResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RunDetailResponse>() {

    /**
     * Each name's index is the case number selectName returns in fromJson, so reordering these
     * names means renumbering the when branches.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("run", "validation", "ground_events")

    private val runAdapter: JsonAdapter<Run> = moshi.adapter(Run::class.java, emptySet(), "run")
    private val nullableRunValidationAdapter: JsonAdapter<RunValidation?> =
        moshi.adapter(RunValidation::class.java, emptySet(), "validation")
    private val listOfGroundEventAdapter: JsonAdapter<List<GroundEvent>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, GroundEvent::class.java),
            emptySet(),
            "groundEvents",
        )

    override fun toString(): String = "GeneratedJsonAdapter(RunDetailResponse)"

    /**
     * Set on the first reflective construction and reused afterwards.
     */
    @Volatile
    private var constructorRef: Constructor<RunDetailResponse>? = null

    override fun fromJson(reader: JsonReader): RunDetailResponse {
        // A cleared bit marks a defaulted parameter that was present in the JSON.
        var mask = -1
        var run: Run? = null
        var validation: RunValidation? = null
        var groundEvents: List<GroundEvent>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // An explicit JSON null fails here at once; a missing key is reported only after
                // endObject.
                0 -> run = runAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("run", "run", reader)

                1 -> {
                    validation = nullableRunValidationAdapter.fromJson(reader)
                    // -3 clears bit 1 (value 2), which is validation's parameter position; a JSON
                    // null still clears it, so null overrides the default.
                    mask = mask and -3
                }

                2 -> {
                    groundEvents = listOfGroundEventAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("groundEvents", "ground_events", reader)
                    mask = mask and -5
                }
            }
        }
        reader.endObject()

        // -7 means bits 1 and 2 are both cleared. Example: {"run":{...}} alone leaves mask at -1,
        // so the reflective path supplies defaults for validation and groundEvents.
        if (mask == -7) {
            return RunDetailResponse(
                run = run ?: throw Util.missingProperty("run", "run", reader),
                validation = validation,
                groundEvents = groundEvents as List<GroundEvent>,
            )
        }

        // The synthetic constructor takes the declared parameters plus an Int mask and a marker;
        // each set bit makes it use that parameter's default.
        val ctor = constructorRef ?: RunDetailResponse::class.java.getDeclaredConstructor(
            Run::class.java,
            RunValidation::class.java,
            List::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }

        return ctor.newInstance(
            run ?: throw Util.missingProperty("run", "run", reader),
            validation,
            groundEvents,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: RunDetailResponse?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("run")
        runAdapter.toJson(writer, value_.run)
        writer.name("validation")
        nullableRunValidationAdapter.toJson(writer, value_.validation)
        writer.name("ground_events")
        listOfGroundEventAdapter.toJson(writer, value_.groundEvents)
        writer.endObject()
    }
}
