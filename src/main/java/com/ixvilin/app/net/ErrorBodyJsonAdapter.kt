/*
 * Reads and writes the server error object field by field. fromJson routes each known name to a
 * string or map adapter and leaves absent fields null. toJson writes all three names in a fixed
 * order.
 */
package com.ixvilin.app.net

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

// Moshi adapter for ErrorBody; unknown names are skipped.
internal class ErrorBodyJsonAdapter(moshi: Moshi) : JsonAdapter<ErrorBody>() {

    /**
     * The order here sets the indices 0, 1 and 2 that fromJson's when branches match on.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("code", "message", "details")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    /**
     * Details are typed as Map<String, Any>, so Moshi returns nested values as generic maps,
     * lists, strings, doubles or booleans.
     */
    private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(),
            "details",
        )

    override fun toString(): String = "GeneratedJsonAdapter(ErrorBody)"

    override fun fromJson(reader: JsonReader): ErrorBody {
        var code: String? = null
        var message: String? = null
        var details: Map<String, Any?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> code = nullableStringAdapter.fromJson(reader)
                1 -> message = nullableStringAdapter.fromJson(reader)
                2 -> details = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ErrorBody(code, message, details)
    }

    override fun toJson(writer: JsonWriter, value: ErrorBody?) {
        if (value == null) {
            // Nullable values must go through a nullSafe() wrapper, because this adapter rejects
            // null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        nullableStringAdapter.toJson(writer, value.code)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("details")
        nullableMapOfStringNullableAnyAdapter.toJson(writer, value.details)
        writer.endObject()
    }
}
