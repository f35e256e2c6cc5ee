/*
 * Converts InviteLink objects to and from JSON objects with snake_case keys, handing each value to
 * a Moshi adapter fetched once in the constructor. fromJson walks the keys and keeps each
 * recognised value in a local. It also records in a bit mask which properties that have defaults
 * were present. That mask then picks between a direct constructor call and a reflective call to
 * the Kotlin defaults constructor, whose lookup is cached. toJson writes all six keys in a fixed
 * order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

class InviteLinkJsonAdapter(moshi: Moshi) : JsonAdapter<InviteLink>() {
    /**
     * The order of these names fixes the indices that selectName returns, so the numbered when
     * branches in fromJson must change with it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "squad_id", "code",
        "created_by", "created_at", "use_count")

    /**
     * The same adapter instance reads and writes id, squad_id and created_by.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "code")

    private val nullableInstantAdapter: JsonAdapter<Instant?> = moshi.adapter(Instant::class.java,
        emptySet(), "createdAt")

    /**
     * Requested with the boxed Integer class so that a JSON null comes back as null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Integer::class.java,
        emptySet(), "useCount")

    @Volatile
    private var constructorRef: Constructor<InviteLink>? = null

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("InviteLink").append(')')
    }

    override fun fromJson(reader: JsonReader): InviteLink {
        var id: String? = null
        var squadId: String? = null
        var code: String? = null
        var createdBy: String? = null
        var createdAt: Instant? = null
        var useCount: Int? = null
        // Starts with every bit set, and each property with a default clears its bit when its key
        // appears, even with a null value: id bit 0, squadId 1, createdBy 3, createdAt 4, useCount
        // 5. Bit 2 belongs to code, which never clears it.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000000000000001.inv().toInt()
                }
                1 -> {
                    squadId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000000000000002.inv().toInt()
                }
                2 -> {
                    // A code key holding null fails here with unexpectedNull, while an absent code
                    // fails later with missingProperty.
                    code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code",
                            "code", reader)
                }
                3 -> {
                    createdBy = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000000000000008.inv().toInt()
                }
                4 -> {
                    createdAt = nullableInstantAdapter.fromJson(reader)
                    mask = mask and 0x0000000000000010.inv().toInt()
                }
                5 -> {
                    useCount = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x0000000000000020.inv().toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffc4 has only bits 0, 1, 3, 4 and 5 cleared, so this branch runs only when all
        // five defaultable keys were read. JSON without use_count keeps bit 5 set, giving
        // 0xffffffe4, and takes the reflective branch.
        if (mask == 0xffffffc4.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return InviteLink(
                id = id,
                squadId = squadId,
                code = code ?: throw Util.missingProperty("code", "code", reader),
                createdBy = createdBy,
                createdAt = createdAt,
                useCount = useCount
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    InviteLink::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, Instant::class.java,
                    Integer::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The defaults constructor replaces each argument whose bit is still set in mask with
            // its declared default.
            return localConstructor.newInstance(
                /* id = */id,
                /* squadId = */squadId,
                /* code = */code ?: throw Util.missingProperty("code", "code", reader),
                /* createdBy = */createdBy,
                /* createdAt = */createdAt,
                /* useCount = */useCount,
                /* mask = */mask,
                /* DefaultConstructorMarker = */null
            )
        }
    }

    /**
     * null properties still go through the nullable adapters, so whether their keys appear depends
     * on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: InviteLink?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("squad_id")
        nullableStringAdapter.toJson(writer, value_.squadId)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("created_by")
        nullableStringAdapter.toJson(writer, value_.createdBy)
        writer.name("created_at")
        nullableInstantAdapter.toJson(writer, value_.createdAt)
        writer.name("use_count")
        nullableIntAdapter.toJson(writer, value_.useCount)
        writer.endObject()
    }
}
