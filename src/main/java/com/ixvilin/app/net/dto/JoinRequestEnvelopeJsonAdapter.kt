/*
 * Converts between a JSON object with one required "request" key and JoinRequestEnvelope, handing
 * the nested value to the adapter Moshi supplies for SquadJoinRequest. fromJson matches names
 * against the prepared options table and skips unknown keys; toJson writes the single key back.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class JoinRequestEnvelopeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<JoinRequestEnvelope>() {
    private val options: JsonReader.Options = JsonReader.Options.of("request")

    private val squadJoinRequestAdapter: JsonAdapter<SquadJoinRequest> =
        moshi.adapter(SquadJoinRequest::class.java, emptySet(), "request")

    override fun toString(): String = "GeneratedJsonAdapter(JoinRequestEnvelope)"

    override fun fromJson(reader: JsonReader): JoinRequestEnvelope {
        var request: SquadJoinRequest? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A repeated "request" key overwrites the earlier value. An explicit JSON null
                    // fails here with unexpectedNull, while an absent key is caught by the
                    // missingProperty check after endObject.
                    request =
                        squadJoinRequestAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request", "request", reader)
                }
                -1 -> {
                    // An unknown key (selectName returns -1) has its name and value consumed
                    // together, so the loop stays on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return JoinRequestEnvelope(
            request = request ?: throw Util.missingProperty("request", "request", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: JoinRequestEnvelope?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request")
        squadJoinRequestAdapter.toJson(writer, value_.request)
        writer.endObject()
    }
}
