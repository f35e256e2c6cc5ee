/*
 * Converts a ReadNotificationsRequest to and from a JSON object with the keys "ids" and "all".
 * Each value is handled by a nested adapter taken from the supplied Moshi. fromJson accepts the
 * keys in any order, ignores unknown keys, and leaves a missing field null. toJson passes both
 * fields to the nested adapters whether or not they are null.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress("DEPRECATION")
class ReadNotificationsRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ReadNotificationsRequest>() {

    /**
     * selectName returns an index into this list, so the order here must match the when branches
     * in fromJson (0 is ids, 1 is all).
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ids", "all"
    )

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "ids"
        )

    // Boxed Boolean so that JSON nulls are accepted.
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "all")

    override fun toString(): String =
        "GeneratedJsonAdapter(ReadNotificationsRequest)"

    override fun fromJson(reader: JsonReader): ReadNotificationsRequest {
        reader.beginObject()
        var ids: List<String>? = null
        var all: Boolean? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If a key appears more than once, the later value overwrites the earlier one.
                0 -> ids = nullableListOfStringAdapter.fromJson(reader)
                1 -> all = nullableBooleanAdapter.fromJson(reader)
                else -> {
                    // selectName returns -1 for an unknown name and does not consume it, so the
                    // name is skipped before its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ReadNotificationsRequest(ids, all)
    }

    override fun toJson(writer: JsonWriter, value_: ReadNotificationsRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ids")
        nullableListOfStringAdapter.toJson(writer, value_.ids)
        writer.name("all")
        nullableBooleanAdapter.toJson(writer, value_.all)
        writer.endObject()
    }
}
