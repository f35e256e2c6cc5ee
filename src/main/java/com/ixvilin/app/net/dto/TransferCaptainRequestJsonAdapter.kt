/*
 * Converts TransferCaptainRequest to and from a JSON object with one key, user_id. fromJson skips
 * any other key and requires user_id as a non-null string; toJson writes only that key.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * user_id is the only field and has no default, so this adapter needs no mask.
 */
class TransferCaptainRequestJsonAdapter(moshi: Moshi) : JsonAdapter<TransferCaptainRequest>() {
    private val options = JsonReader.Options.of("user_id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")

    override fun fromJson(reader: JsonReader): TransferCaptainRequest {
        var userId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // {"user_id":null} fails here as an unexpected null; if user_id repeats, the last
                // value is kept.
                0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // userId is null here only when the key was absent, for example {} or {"id":"x"}, and then
        // fails as a missing property.
        return TransferCaptainRequest(userId ?: throw Util.missingProperty("userId", "user_id", reader))
    }

    override fun toJson(writer: JsonWriter, value: TransferCaptainRequest?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("user_id"); stringAdapter.toJson(writer, value.userId)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TransferCaptainRequest)"
}
