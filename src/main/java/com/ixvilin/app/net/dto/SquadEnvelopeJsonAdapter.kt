/*
 * Maps a JSON object with a single squad key to and from SquadEnvelope, passing the nested value
 * to the Squad adapter. Unknown keys are skipped when reading. A null squad value or a missing
 * squad key throws, and writing needs a non-null envelope.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SquadEnvelopeJsonAdapter(moshi: Moshi) : JsonAdapter<SquadEnvelope>() {
    private val options: JsonReader.Options = JsonReader.Options.of("squad")
    private val squadAdapter: JsonAdapter<Squad> = moshi.adapter(Squad::class.java, emptySet(), "squad")

    override fun fromJson(reader: JsonReader): SquadEnvelope {
        var squad: Squad? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> squad = squadAdapter.fromJson(reader) ?: throw Util.unexpectedNull("squad", "squad", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Checked only after the whole object is read, so a missing squad is reported at the
        // object's end rather than where it was expected.
        return SquadEnvelope(
            squad ?: throw Util.missingProperty("squad", "squad", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: SquadEnvelope?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("squad"); squadAdapter.toJson(writer, value.squad)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SquadEnvelope)"
}
