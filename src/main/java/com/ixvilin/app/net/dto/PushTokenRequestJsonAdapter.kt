/*
 * Maps PushTokenRequest to and from a JSON object with fcm_token and app_version. Reading keeps
 * the last value of each known key and skips unknown ones. It throws when fcm_token is absent or
 * null. mask records whether app_version appeared, which decides between the direct constructor
 * and the cached defaults constructor. Writing emits both keys in a fixed order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PushTokenRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PushTokenRequest>() {
    @Volatile
    private var constructorRef: Constructor<PushTokenRequest>? = null
    private val options = JsonReader.Options.of("fcm_token", "app_version")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "fcmToken")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "appVersion")

    override fun fromJson(reader: JsonReader): PushTokenRequest {
        var fcmToken: String? = null
        var appVersion: String? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // fcm_token must be a non-null string; a JSON null throws unexpectedNull naming
                // both the property and the JSON key.
                0 -> fcmToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fcmToken", "fcm_token", reader)
                1 -> { appVersion = nullableStringAdapter.fromJson(reader); mask = -3 }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // mask is -3 once app_version was read, even as null, so the plain constructor receives
        // the value exactly as read.
        if (mask == -3) {
            return PushTokenRequest(fcmToken ?: throw Util.missingProperty("fcmToken", "fcm_token", reader), appVersion)
        }
        // Absent optional fields are filled in by the synthetic defaults constructor.
        val localConstructor: Constructor<PushTokenRequest> = this.constructorRef
            ?: PushTokenRequest::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Reached only when app_version was absent: mask -1 leaves its default bit set, so the
        // constructor supplies null itself.
        return localConstructor.newInstance(
            fcmToken ?: throw Util.missingProperty("fcmToken", "fcm_token", reader), appVersion, mask, null
        )
    }

    override fun toJson(writer: JsonWriter, value: PushTokenRequest?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("fcm_token"); stringAdapter.toJson(writer, value.fcmToken)
        writer.name("app_version"); nullableStringAdapter.toJson(writer, value.appVersion)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PushTokenRequest)"
}
