/*
 * Converts SquadJoinRequest to and from JSON objects with Moshi, mapping snake_case keys such as
 * squad_id and created_at onto the properties. fromJson reads keys in any order into locals and
 * hands each value to a per-type adapter built once in the constructor. A bit mask records which
 * defaulted properties actually appeared. If all of them appeared, the constructor is called
 * directly; otherwise the defaults-aware constructor is called by reflection with that mask.
 * toJson writes all ten keys in a fixed order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

class SquadJoinRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SquadJoinRequest>() {

    /**
     * The position in this list is the index that selectName returns, so the when branches in
     * fromJson must keep the same order; keys not listed yield -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "squad_id", "user_id",
        "user", "message", "status", "created_at", "decided_at", "decided_by", "squad")

    /**
     * Serves id, squad_id and status. Non-null is enforced by the throws in fromJson, and the last
     * argument names the property in error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "userId")

    private val nullableUserAdapter: JsonAdapter<User?> = moshi.adapter(User::class.java,
        emptySet(), "user")

    private val nullableInstantAdapter: JsonAdapter<Instant?> =
        moshi.adapter(Instant::class.java, emptySet(), "createdAt")

    private val nullableSquadAdapter: JsonAdapter<Squad?> = moshi.adapter(Squad::class.java,
        emptySet(), "squad")

    @Volatile
    private var constructorRef: Constructor<SquadJoinRequest>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("SquadJoinRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): SquadJoinRequest {
        var id: String? = null
        var squadId: String? = null
        var userId: String? = null
        var user: User? = null
        var message: String? = null
        var status: String? = null
        var createdAt: Instant? = null
        var decidedAt: Instant? = null
        var decidedBy: String? = null
        var squad: Squad? = null
        // Starts with all bits set. Bit n stands for constructor parameter n and is cleared when
        // that defaulted property is read. Bits 0, 1 and 5 (id, squadId, status) are never cleared
        // because those are required.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value. An unknown key is skipped together with
            // its whole value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a required key fails here with unexpectedNull; an
                // absent key fails later with missingProperty.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                    reader)
                1 -> squadId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("squadId",
                    "squad_id", reader)
                2 -> {
                    // A present null still clears the bit, so an explicit null replaces the
                    // constructor's default instead of triggering it.
                    userId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    user = nullableUserAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                    "status", reader)
                6 -> {
                    createdAt = nullableInstantAdapter.fromJson(reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    decidedAt = nullableInstantAdapter.fromJson(reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    decidedBy = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    squad = nullableSquadAdapter.fromJson(reader)
                    mask = mask and 0xfffffdff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffc23 keeps only bits 0, 1, 5 and the unused high bits, so a match means all seven
        // defaulted keys were present. Example: a body with only id, squad_id, status and user_id
        // leaves the mask at 0xfffffffb, so the reflective branch runs.
        if (mask == 0xfffffc23.toInt()) {
            return SquadJoinRequest(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                squadId = squadId ?: throw Util.missingProperty("squadId", "squad_id", reader),
                userId = userId,
                user = user,
                message = message,
                status = status ?: throw Util.missingProperty("status", "status", reader),
                createdAt = createdAt,
                decidedAt = decidedAt,
                decidedBy = decidedBy,
                squad = squad,
            )
        } else {
            // The types mirror the primary constructor, followed by the Int mask and the marker
            // type that select Kotlin's synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<SquadJoinRequest> = constructorRef ?:
                SquadJoinRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, User::class.java, String::class.java,
                    String::class.java, Instant::class.java, Instant::class.java, String::class.java,
                    Squad::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { constructorRef = it }
            // Mask bits that are still set make the constructor use defaults for those arguments.
            // The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                squadId ?: throw Util.missingProperty("squadId", "squad_id", reader),
                userId,
                user,
                message,
                status ?: throw Util.missingProperty("status", "status", reader),
                createdAt,
                decidedAt,
                decidedBy,
                squad,
                mask,
                null,
            )
        }
    }

    /**
     * Writing uses the same adapters as reading. Whether null entries appear depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: SquadJoinRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("squad_id")
        stringAdapter.toJson(writer, value_.squadId)
        writer.name("user_id")
        nullableStringAdapter.toJson(writer, value_.userId)
        writer.name("user")
        nullableUserAdapter.toJson(writer, value_.user)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("created_at")
        nullableInstantAdapter.toJson(writer, value_.createdAt)
        writer.name("decided_at")
        nullableInstantAdapter.toJson(writer, value_.decidedAt)
        writer.name("decided_by")
        nullableStringAdapter.toJson(writer, value_.decidedBy)
        writer.name("squad")
        nullableSquadAdapter.toJson(writer, value_.squad)
        writer.endObject()
    }
}
