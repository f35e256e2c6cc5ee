/*
 * Converts JoinByCodeRequest to and from a JSON object holding a single required string, code;
 * fromJson skips unknown keys, and toJson writes code back under the same key.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class JoinByCodeRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<JoinByCodeRequest>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "code",
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "code",
        )

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("JoinByCodeRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): JoinByCodeRequest {
        var code: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for code throws at once via unexpectedNull, naming both the property
                // and the key.
                0 -> {
                    code =
                        stringAdapter.fromJson(
                            reader,
                        ) ?: throw
                            Util.unexpectedNull(
                                "code",
                                "code",
                                reader,
                            )
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With no default to fall back on, a body lacking code throws missingProperty here, after
        // the whole object has been consumed.
        return JoinByCodeRequest(
            code = code ?: throw Util.missingProperty("code", "code", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: JoinByCodeRequest?) {
        // Refuses a null root instead of emitting a JSON null, so nullable use needs the
        // nullSafe() wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.endObject()
    }
}
