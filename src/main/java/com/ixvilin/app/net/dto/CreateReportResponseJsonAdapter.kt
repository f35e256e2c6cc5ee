/*
 * Converts CreateReportResponse to and from JSON with the single key id. fromJson skips every
 * other key and never fails for an absent or null id. toJson always names id, and a null id is
 * dropped or written as null according to the writer's serializeNulls setting.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * id defaults to null, so an absent id needs no mask; other keys are skipped.
 */
class CreateReportResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CreateReportResponse>() {
    private val options = JsonReader.Options.of("id")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

    override fun fromJson(reader: JsonReader): CreateReportResponse {
        var id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If id appears twice, the later value wins, because each read overwrites the
                // local.
                0 -> id = nullableStringAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // An empty object {} gives a response with a null id.
        return CreateReportResponse(id)
    }

    override fun toJson(writer: JsonWriter, value: CreateReportResponse?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id"); nullableStringAdapter.toJson(writer, value.id)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CreateReportResponse)"
}
