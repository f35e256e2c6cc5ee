/*
 * Converts NotificationsResponse to and from a JSON object with keys items, next_cursor and
 * unread_count. Reading stores each known key in a local and clears a bit in mask for each
 * optional key seen. It then builds the result with the plain constructor, or with a defaults
 * constructor found by reflection and cached in constructorRef. Writing emits all three keys in a
 * fixed order through the same delegate adapters.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NotificationsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<NotificationsResponse>() {
    /**
     * Holds the defaults constructor, looked up on the first read that lacks an optional key and
     * reused afterwards.
     */
    @Volatile
    private var constructorRef: Constructor<NotificationsResponse>? = null
    private val options = JsonReader.Options.of("items", "next_cursor", "unread_count")
    private val listOfNotificationAdapter: JsonAdapter<List<Notification>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Notification::class.java), emptySet(), "items")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "nextCursor")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "unreadCount")

    override fun fromJson(reader: JsonReader): NotificationsResponse {
        var items: List<Notification>? = null
        var nextCursor: String? = null
        var unreadCount = 0
        // Bit 1 stands for next_cursor and bit 2 for unread_count; a bit left set tells the
        // defaults constructor to use that parameter's declared default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A JSON null for items or unread_count throws unexpectedNull, while next_cursor
            // accepts null; a repeated key keeps its last value, and unknown keys are skipped.
            when (reader.selectName(options)) {
                0 -> items = listOfNotificationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items", "items", reader)
                1 -> { nextCursor = nullableStringAdapter.fromJson(reader); mask = mask and 2.inv() }
                2 -> { unreadCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unreadCount", "unread_count", reader); mask = mask and 4.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // -1 with bits 1 and 2 cleared is -7, so this branch runs only when both optional keys
        // appeared; a body with only next_cursor leaves mask at -3 and goes on below.
        if (mask == -7) {
            return NotificationsResponse(items ?: throw Util.missingProperty("items", "items", reader), nextCursor, unreadCount)
        }
        // Absent optional fields are filled in by the synthetic defaults constructor.
        val localConstructor: Constructor<NotificationsResponse> = this.constructorRef
            ?: NotificationsResponse::class.java.getDeclaredConstructor(
                List::class.java, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The final null fills the marker parameter; a missing items key still throws, as in the
        // branch above.
        return localConstructor.newInstance(
            items ?: throw Util.missingProperty("items", "items", reader), nextCursor, unreadCount, mask, null
        )
    }

    override fun toJson(writer: JsonWriter, value: NotificationsResponse?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("items"); listOfNotificationAdapter.toJson(writer, value.items)
        writer.name("next_cursor"); nullableStringAdapter.toJson(writer, value.nextCursor)
        writer.name("unread_count"); intAdapter.toJson(writer, value.unreadCount)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(NotificationsResponse)"
}
