/*
 * Reads and writes MeResponse JSON, where user is required and squad and membership may be null or
 * absent. fromJson gathers each field into a local and uses mask0 to track which defaulted fields
 * appeared. If both appeared it calls the primary constructor. Otherwise it calls MeResponse's
 * default-argument constructor through reflection, so the declared defaults fill the gaps. That
 * constructor is looked up once and cached in constructorRef.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MeResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MeResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("user", "squad", "membership")

    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(), "user")

    private val nullableSquadAdapter: JsonAdapter<Squad?> =
        moshi.adapter(Squad::class.java, emptySet(), "squad")

    private val nullableSquadMemberAdapter: JsonAdapter<SquadMember?> =
        moshi.adapter(SquadMember::class.java, emptySet(), "membership")

    @Volatile
    private var constructorRef: Constructor<MeResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(MeResponse)"

    override fun fromJson(reader: JsonReader): MeResponse {
        var user: User? = null
        var squad: Squad? = null
        var membership: SquadMember? = null
        // All bits set means every parameter uses its default. Bit n matches constructor parameter
        // n, so clearing bit 1 marks squad as supplied and clearing bit 2 marks membership.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user", "user", reader)
                }
                1 -> {
                    squad = nullableSquadAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    membership = nullableSquadMemberAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equals ~6 only when both squad and membership were seen, even as explicit nulls.
        // Example: if only squad is present, mask0 is ~2, so the reflective path runs with bit 2
        // set and membership takes its default.
        if (mask0 == 0x6.inv()) {
            return MeResponse(
                user = user ?: throw Util.missingProperty("user", "user", reader),
                squad = squad,
                membership = membership,
            )
        }
        val localConstructor: Constructor<MeResponse> = this.constructorRef ?:
        MeResponse::class.java.getDeclaredConstructor(User::class.java, Squad::class.java, SquadMember::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            user ?: throw Util.missingProperty("user", "user", reader),
            squad,
            membership,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: MeResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user")
        userAdapter.toJson(writer, value_.user)
        writer.name("squad")
        nullableSquadAdapter.toJson(writer, value_.squad)
        writer.name("membership")
        nullableSquadMemberAdapter.toJson(writer, value_.membership)
        writer.endObject()
    }
}
