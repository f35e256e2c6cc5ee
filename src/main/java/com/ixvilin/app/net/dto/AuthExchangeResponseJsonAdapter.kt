/*
 * Converts AuthExchangeResponse to and from a JSON object with the keys user and is_new. The
 * nested object goes to Moshi's User adapter and the flag to the primitive Boolean adapter.
 * fromJson accepts the keys in any order and skips unknown ones. It builds the response only after
 * endObject, and it throws if either field was absent or explicitly null. toJson writes both keys
 * in a fixed order and rejects a null value.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuthExchangeResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AuthExchangeResponse>() {
    /**
     * Positions here are the indices selectName returns for cases 0 and 1 below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user", "is_new")

    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(), "user")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "isNew")

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("AuthExchangeResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): AuthExchangeResponse {
        var user: User? = null
        // Boxed so that null can mean "not seen yet"; a JSON false sets it to false rather than
        // leaving it missing.
        var isNew: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    user = userAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("user", "user", reader)
                }
                1 -> {
                    isNew = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("isNew", "is_new", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AuthExchangeResponse(
            user = user ?: throw Util.missingProperty("user", "user", reader),
            isNew = isNew ?: throw Util.missingProperty("isNew", "is_new", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: AuthExchangeResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user")
        userAdapter.toJson(writer, value_.user)
        writer.name("is_new")
        booleanAdapter.toJson(writer, value_.isNew)
        writer.endObject()
    }
}
