/*
 * Maps Notification to and from JSON using the snake_case keys read_at and created_at. fromJson
 * gathers the seven fields into locals. It throws for a null or missing id, kind, title, body or
 * created_at, and records in mask0 whether payload and read_at were present. With both present it
 * builds the object directly; otherwise it calls the cached default-argument constructor through
 * reflection, so absent fields take their declared defaults. toJson writes all seven keys in
 * declaration order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

class NotificationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Notification>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "kind", "title", "body", "payload", "read_at", "created_at")

    /**
     * Shared by id, kind, title and body, since all four are non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * Built from a parameterized Map<String, Any> type, so nested payload values are read by
     * whatever adapter Moshi has for Any.
     */
    private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "payload")

    /**
     * Both Instant adapters need the Moshi instance to supply an adapter for Instant. Only the
     * nullable one accepts JSON null, for read_at.
     */
    private val nullableInstantAdapter: JsonAdapter<Instant?> =
        moshi.adapter(Instant::class.java, emptySet(), "readAt")

    private val instantAdapter: JsonAdapter<Instant> =
        moshi.adapter(Instant::class.java, emptySet(), "createdAt")

    @Volatile
    private var constructorRef: Constructor<Notification>? = null

    override fun toString(): String = "GeneratedJsonAdapter(Notification)"

    override fun fromJson(reader: JsonReader): Notification {
        var id: String? = null
        var kind: String? = null
        var title: String? = null
        var body: String? = null
        var payload: Map<String, Any>? = null
        var readAt: Instant? = null
        var createdAt: Instant? = null
        // Bits 4 (0x10) and 5 (0x20) match constructor parameters payload and readAt, the only
        // ones with defaults. A set bit means that parameter uses its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    kind = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("kind", "kind", reader)
                }
                2 -> {
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title", reader)
                }
                3 -> {
                    body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body", reader)
                }
                4 -> {
                    payload = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    readAt = nullableInstantAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    createdAt = instantAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt", "created_at", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equals 0x30.inv() only when both default bits were cleared. Example: a body without
        // read_at leaves mask0 at ~0x10, so the reflective path runs and readAt gets its default
        // of null.
        if (mask0 == 0x30.inv()) {
            return Notification(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                kind = kind ?: throw Util.missingProperty("kind", "kind", reader),
                title = title ?: throw Util.missingProperty("title", "title", reader),
                body = body ?: throw Util.missingProperty("body", "body", reader),
                payload = payload,
                readAt = readAt,
                createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
            )
        }
        val localConstructor: Constructor<Notification> = this.constructorRef ?:
        Notification::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, Map::class.java, Instant::class.java, Instant::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            kind ?: throw Util.missingProperty("kind", "kind", reader),
            title ?: throw Util.missingProperty("title", "title", reader),
            body ?: throw Util.missingProperty("body", "body", reader),
            payload,
            readAt,
            createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: Notification?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("kind")
        stringAdapter.toJson(writer, value_.kind)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("body")
        stringAdapter.toJson(writer, value_.body)
        writer.name("payload")
        nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.payload)
        // Nullable fields are always named here, and a null value is passed to the nullable
        // adapters rather than skipped by this code.
        writer.name("read_at")
        nullableInstantAdapter.toJson(writer, value_.readAt)
        writer.name("created_at")
        instantAdapter.toJson(writer, value_.createdAt)
        writer.endObject()
    }
}
