/*
 * Converts UnreadCountResponse to and from JSON with the single key unread_count. Unknown keys are
 * skipped, and the count must be present and non-null or fromJson throws. toJson writes the count
 * as a JSON number.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * unread_count is the only field and has no default, so this adapter needs no mask.
 */
class UnreadCountResponseJsonAdapter(moshi: Moshi) : JsonAdapter<UnreadCountResponse>() {
    private val options = JsonReader.Options.of("unread_count")
    /**
     * Counts are read through Moshi's Int adapter, which rejects a value that is not an exact int
     * instead of truncating it; for example 1.5 or 3000000000 both fail.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "unreadCount")

    override fun fromJson(reader: JsonReader): UnreadCountResponse {
        var unreadCount: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> unreadCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unreadCount", "unread_count", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // {} fails here as a missing property, while {"unread_count":null} has already failed
        // inside the loop.
        return UnreadCountResponse(unreadCount ?: throw Util.missingProperty("unreadCount", "unread_count", reader))
    }

    override fun toJson(writer: JsonWriter, value: UnreadCountResponse?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("unread_count"); intAdapter.toJson(writer, value.unreadCount)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(UnreadCountResponse)"
}
