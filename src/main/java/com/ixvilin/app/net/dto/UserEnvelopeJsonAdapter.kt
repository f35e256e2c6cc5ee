/*
 * Reads and writes an object holding one user key, handing its value to the User adapter obtained
 * from the supplied Moshi. fromJson skips other keys and rejects the result unless a non-null user
 * was read.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class UserEnvelopeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UserEnvelope>() {
    private val options: JsonReader.Options = JsonReader.Options.of("user")

    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(),
        "user")

    override fun toString(): String = "GeneratedJsonAdapter(${"UserEnvelope"})"

    override fun fromJson(reader: JsonReader): UserEnvelope {
        var user: User? = null
        reader.beginObject()
        while (reader.hasNext()) {
          when (reader.selectName(options)) {
            -1 -> {
              reader.skipName()
              reader.skipValue()
            }
            // A JSON null for user fails here at once, instead of being left for the
            // missing-property check below.
            0 -> user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user", "user",
                reader)
            else -> Unit
          }
        }
        reader.endObject()
        // User is still null here only when the key never appeared, for example in an empty object
        // {}.
        return UserEnvelope(
            user = user ?: throw Util.missingProperty("user", "user", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: UserEnvelope?) {
        if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user")
        userAdapter.toJson(writer, value_.user)
        writer.endObject()
    }
}
