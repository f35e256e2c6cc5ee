/*
 * Converts JoinRequestCreate to and from a JSON object with one optional key, message. fromJson
 * clears bit 0 of mask0 when message is read. A body carrying the key then uses the plain
 * constructor, while an empty object goes through a defaults constructor found by reflection and
 * cached in constructorRef. Unknown keys are skipped.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class JoinRequestCreateJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<JoinRequestCreate>() {
    @Volatile
    private var constructorRef: Constructor<JoinRequestCreate>? = null

    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "message",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "message",
        )

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("JoinRequestCreate").append(')')
    }

    override fun fromJson(reader: JsonReader): JoinRequestCreate {
        var message: String? = null
        // Bit 0 is message's parameter position; -1 leaves it set until the key is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    message =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    // An explicit null clears the bit too, so null is passed as a value rather
                    // than through the default.
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xFFFFFFFE.toInt()) {
            return JoinRequestCreate(
                message = message,
            )
        } else {
            // Example: an empty object leaves mask0 at -1, so this path runs with bit 0 set and
            // message takes its default. The lookup signature is String, an int mask and Moshi's
            // marker type, and newInstance below passes its arguments in the same order.
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<JoinRequestCreate> =
                this.constructorRef ?: JoinRequestCreate::class.java.getDeclaredConstructor(
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also {
                        this.constructorRef = it
                    }
            return localConstructor.newInstance(
                message,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: JoinRequestCreate?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
