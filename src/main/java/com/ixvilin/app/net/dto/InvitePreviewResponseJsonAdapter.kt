/*
 * Converts InvitePreviewResponse to and from JSON using Moshi adapters for the nested squad and
 * the Instant expiry. fromJson reads the squad and expires_at keys and skips any others. A bit
 * mask tracks whether expires_at was present, which decides between a direct constructor call and
 * a cached reflective call to the Kotlin defaults constructor. toJson always writes both keys in
 * the same order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

class InvitePreviewResponseJsonAdapter(moshi: Moshi) : JsonAdapter<InvitePreviewResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("squad", "expires_at")

    private val invitePreviewSquadAdapter: JsonAdapter<InvitePreviewSquad> =
        moshi.adapter(InvitePreviewSquad::class.java, emptySet(), "squad")

    private val nullableInstantAdapter: JsonAdapter<Instant?> =
        moshi.adapter(Instant::class.java, emptySet(), "expiresAt")

    @Volatile
    private var constructorRef: Constructor<InvitePreviewResponse>? = null

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("InvitePreviewResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): InvitePreviewResponse {
        var squad: InvitePreviewSquad? = null
        var expiresAt: Instant? = null
        // Bit 1 stands for expiresAt, the only property with a default; bit 0 for squad is never
        // cleared.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A squad key holding null fails here, while an absent squad key fails after the
                // loop with missingProperty.
                0 -> squad = invitePreviewSquadAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("squad", "squad", reader)
                1 -> {
                    expiresAt = nullableInstantAdapter.fromJson(reader)
                    mask = mask and 0x00000002.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffd means only bit 1 was cleared, so expires_at was present, even if its value
        // was null. When it is absent, mask stays -1 and the defaults constructor supplies
        // expiresAt's declared null.
        if (mask == 0xfffffffd.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return InvitePreviewResponse(
                squad = squad ?: throw Util.missingProperty("squad", "squad", reader),
                expiresAt = expiresAt,
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
            InvitePreviewResponse::class.java.getDeclaredConstructor(
                InvitePreviewSquad::class.java, Instant::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // mask is passed so the defaults constructor knows which arguments to take from their
            // declared defaults.
            return localConstructor.newInstance(
                squad ?: throw Util.missingProperty("squad", "squad", reader),
                expiresAt,
                mask, /* DefaultConstructorMarker = */ null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: InvitePreviewResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("squad")
        invitePreviewSquadAdapter.toJson(writer, value_.squad)
        writer.name("expires_at")
        nullableInstantAdapter.toJson(writer, value_.expiresAt)
        writer.endObject()
    }
}
