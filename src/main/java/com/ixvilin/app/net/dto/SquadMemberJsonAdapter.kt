/*
 * Converts between JSON objects with snake_case keys and SquadMember. fromJson matches each key
 * against a fixed option list, decodes its value with the adapter for its type and clears one bit
 * in a mask per key seen. The mask then chooses between calling the constructor directly and the
 * reflective defaults constructor, which is looked up once and cached in constructorRef. toJson
 * writes all six keys in the same fixed order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

class SquadMemberJsonAdapter(moshi: Moshi) : JsonAdapter<SquadMember>() {
    /**
     * The order here fixes the index selectName returns, so the when branches below (0 for
     * squad_id through 5 for left_at) must stay in step with it.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of(
            "squad_id",
            "user_id",
            "user",
            "role",
            "joined_at",
            "left_at",
            )

    /**
     * This one String adapter serves squad_id, user_id and role, just as the two Instant fields
     * share one adapter below.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "squadId")

    private val nullableUserAdapter: JsonAdapter<User?> =
            moshi.adapter(User::class.java, emptySet(), "user")
    private val nullableInstantAdapter: JsonAdapter<Instant?> =
            moshi.adapter(Instant::class.java, emptySet(), "joinedAt")
    
    @Volatile
    private var constructorRef: Constructor<SquadMember>? = null
    
    override fun toString(): String = "GeneratedJsonAdapter(SquadMember)"
    
    public override fun fromJson(reader: JsonReader): SquadMember? {

        var squadId: String? = null
        var userId: String? = null
        var user: User? = null
        var role: String? = null
        var joinedAt: Instant? = null
        var leftAt: Instant? = null
        // Starts with all 32 bits set, and each key found clears its own bit (bit 0 for squad_id
        // up to bit 5 for left_at), so a bit still set means that key was absent.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // squad_id
                    squadId = nullableStringAdapter.fromJson(reader)
                    // Example: squad_id alone turns -1 into 0xfffffffe; a repeated key clears the
                    // same bit again, and its later value replaces the earlier one.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // user_id
                    userId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // user
                    user = nullableUserAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // role
                    role = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    // joined_at
                    joinedAt = nullableInstantAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    // left_at
                    leftAt = nullableInstantAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes the whole value, nested objects and arrays included, so
                    // reading resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffc0 has exactly the six low bits cleared, so this branch runs only when every key
        // appeared; with left_at missing the mask is 0xffffffe0 and the reflective path runs
        // instead.
        if (mask0 == 0xffffffc0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return SquadMember(
                    squadId = squadId,
                    userId = userId,
                    user = user,
                    role = role,
                    joinedAt = joinedAt,
                    leftAt = leftAt,
                    )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<SquadMember> = this.constructorRef ?:
                SquadMember::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    User::class.java,
                    String::class.java,
                    Instant::class.java,
                    Instant::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            
            // The mask tells the synthetic constructor which parameters to replace with their
            // declared defaults, so an absent key gets the default rather than the local null.
            return localConstructor.newInstance(
                squadId,
                userId,
                user,
                role,
                joinedAt,
                leftAt,
                mask0,
                 /* DefaultConstructorMarker */ null)
        }
    }
    public override fun toJson(writer: JsonWriter, value_: SquadMember?) {
        if (value_ == null) {
            // A null SquadMember is rejected here instead of being written as JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("squad_id")
        nullableStringAdapter.toJson(writer, value_.squadId)
        writer.name("user_id")
        nullableStringAdapter.toJson(writer, value_.userId)
        writer.name("user")
        nullableUserAdapter.toJson(writer, value_.user)
        writer.name("role")
        nullableStringAdapter.toJson(writer, value_.role)
        writer.name("joined_at")
        nullableInstantAdapter.toJson(writer, value_.joinedAt)
        writer.name("left_at")
        nullableInstantAdapter.toJson(writer, value_.leftAt)
        writer.endObject()
    }
}
