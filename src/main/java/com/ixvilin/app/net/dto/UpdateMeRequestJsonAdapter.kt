/*
 * Converts UpdateMeRequest to and from JSON with the single optional key nickname. fromJson never
 * throws for a missing or null nickname, since both give null, and it skips any other key. toJson
 * always names nickname.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * nickname is the only field and defaults to null, so an absent nickname needs no mask.
 */
class UpdateMeRequestJsonAdapter(moshi: Moshi) : JsonAdapter<UpdateMeRequest>() {
    private val options = JsonReader.Options.of("nickname")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "nickname")

    override fun fromJson(reader: JsonReader): UpdateMeRequest {
        var nickname: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated nickname key keeps the last value read.
                0 -> nickname = nullableStringAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        return UpdateMeRequest(nickname)
    }

    override fun toJson(writer: JsonWriter, value: UpdateMeRequest?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        // A null nickname is left out only while the writer's serializeNulls is off, which is
        // Moshi's default; with it on, this writes "nickname":null.
        writer.name("nickname"); nullableStringAdapter.toJson(writer, value.nickname)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(UpdateMeRequest)"
}
