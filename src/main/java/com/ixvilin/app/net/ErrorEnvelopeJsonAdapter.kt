/*
 * Parses the outer error envelope by finding the "error" key and passing its value to the
 * ErrorBody adapter from the same Moshi instance. Any other top-level key is skipped, and a body
 * without "error" yields an envelope whose error is null.
 */
package com.ixvilin.app.net

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

// Moshi adapter for ErrorEnvelope; unknown names are skipped.
internal class ErrorEnvelopeJsonAdapter(moshi: Moshi) : JsonAdapter<ErrorEnvelope>() {

    private val options: JsonReader.Options = JsonReader.Options.of("error")

    private val nullableErrorBodyAdapter: JsonAdapter<ErrorBody?> =
        moshi.adapter(ErrorBody::class.java, emptySet(), "error")

    override fun toString(): String = "GeneratedJsonAdapter(ErrorEnvelope)"

    override fun fromJson(reader: JsonReader): ErrorEnvelope {
        var error: ErrorBody? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The nested object is parsed by whatever adapter Moshi has registered for
                // ErrorBody.
                0 -> error = nullableErrorBodyAdapter.fromJson(reader)
                -1 -> {
                    // Skipping both the name and the value keeps the reader aligned for the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ErrorEnvelope(error)
    }

    override fun toJson(writer: JsonWriter, value: ErrorEnvelope?) {
        // Serializing a null envelope fails fast here instead of writing an empty object.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("error")
        nullableErrorBodyAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
