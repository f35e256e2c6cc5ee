/*
 * Converts JoinByCodeResponse to and from JSON, passing the nested squad and membership objects to
 * Moshi adapters for Squad and SquadMember. fromJson records in mask0 whether membership was seen.
 * It then calls the plain constructor when membership was seen, or a cached reflective defaults
 * constructor when it was not. squad has no default, so an absent or null squad throws.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class JoinByCodeResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<JoinByCodeResponse>() {
    /**
     * Filled on the first response without a membership key and reused afterwards.
     */
    @Volatile
    private var constructorRef: Constructor<JoinByCodeResponse>? = null

    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "squad",
            "membership",
        )

    private val squadAdapter: JsonAdapter<Squad> =
        moshi.adapter(
            Squad::class.java,
            emptySet(),
            "squad",
        )

    private val nullableSquadMemberAdapter: JsonAdapter<SquadMember?> =
        moshi.adapter(
            SquadMember::class.java,
            emptySet(),
            "membership",
        )

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("JoinByCodeResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): JoinByCodeResponse {
        var squad: Squad? = null
        var membership: SquadMember? = null
        // Only bit 1, membership's parameter position, is ever cleared; squad at position 0 is
        // required and never masked.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    squad =
                        squadAdapter.fromJson(
                            reader,
                        ) ?: throw
                            Util.unexpectedNull(
                                "squad",
                                "squad",
                                reader,
                            )
                }
                1 -> {
                    membership =
                        nullableSquadMemberAdapter.fromJson(
                            reader,
                        )
                    // An explicit membership null still clears the bit and is passed through as
                    // null.
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFFD means bit 1 was cleared, that is, the membership key appeared.
        if (mask0 == 0xFFFFFFFD.toInt()) {
            return JoinByCodeResponse(
                squad = squad ?: throw Util.missingProperty("squad", "squad", reader),
                membership = membership,
            )
        } else {
            // Example: a body holding only squad leaves mask0 at -1, so bit 1 stays set and
            // membership takes its declared default; the lookup signature is Squad, SquadMember,
            // an int mask and Moshi's marker type.
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<JoinByCodeResponse> =
                this.constructorRef ?: JoinByCodeResponse::class.java.getDeclaredConstructor(
                        Squad::class.java,
                        SquadMember::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also {
                        this.constructorRef = it
                    }
            return localConstructor.newInstance(
                squad ?: throw Util.missingProperty("squad", "squad", reader),
                membership,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: JoinByCodeResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both keys are always written; a null membership goes through the nullable adapter.
        writer.beginObject()
        writer.name("squad")
        squadAdapter.toJson(writer, value_.squad)
        writer.name("membership")
        nullableSquadMemberAdapter.toJson(writer, value_.membership)
        writer.endObject()
    }
}
