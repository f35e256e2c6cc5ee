/*
 * Converts a RunslotBundleResponse to and from JSON by handing each of its three fields to an
 * adapter obtained from Moshi. Reading collects the keys in any order into nullable locals and
 * builds the object only once the JSON object has closed. Writing emits the three keys in a fixed
 * order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class RunslotBundleResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RunslotBundleResponse>() {
    /**
     * Positions in this list are what selectName returns, from 0 for "city" to 2 for "version", so
     * reordering it means renumbering the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("city", "runslots", "version")

    private val cityAdapter: JsonAdapter<City> = moshi.adapter<City>(City::class.java, emptySet(),
        "city")

    private val listOfRunslotAdapter: JsonAdapter<List<Runslot>> =
        moshi.adapter<List<Runslot>>(Types.newParameterizedType(List::class.java, Runslot::class.java),
        emptySet(), "runslots")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "version")

    public override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("RunslotBundleResponse").append(')') }

    public override fun fromJson(reader: JsonReader): RunslotBundleResponse {
        var city: City? = null
        var runslots: List<Runslot>? = null
        var version: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails here at once with unexpectedNull, while a key that
                // never appears is only caught after the loop, by missingProperty.
                0 -> city = cityAdapter.fromJson(reader) ?: throw Util.unexpectedNull("city", "city",
                        reader)
                1 -> runslots = listOfRunslotAdapter.fromJson(reader) ?: throw Util.unexpectedNull("runslots", "runslots", reader)
                2 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both calls are needed: skipName drops the unknown key and skipValue drops
                    // its whole value, nested objects included, so the loop resumes at the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If a key repeats, the last value read wins, since each branch simply overwrites its
        // local.
        return RunslotBundleResponse(
            city = city ?: throw Util.missingProperty("city", "city", reader),
            runslots = runslots ?: throw Util.missingProperty("runslots", "runslots", reader),
            version = version ?: throw Util.missingProperty("version", "version", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value_: RunslotBundleResponse?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("city")
        cityAdapter.toJson(writer, value_.city)
        writer.name("runslots")
        listOfRunslotAdapter.toJson(writer, value_.runslots)
        writer.name("version")
        stringAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
