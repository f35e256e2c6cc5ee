/*
 * Converts a User to and from a JSON object with snake_case keys, handing each field to an adapter
 * obtained from the Moshi instance. fromJson accepts keys in any order and records in a bit mask
 * which of the five defaultable fields appeared. It then builds the User through the ordinary
 * constructor when all five appeared, or otherwise through Kotlin's defaults constructor, which it
 * looks up by reflection and caches. toJson writes all eight keys in one fixed order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

class UserJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<User>() {
    /**
     * The order matters because selectName returns a position in this list, so index 0 is id and 7
     * is rename_required, and the when branches in fromJson depend on exactly these positions.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "nickname", "color_hex", "photo_url", "preferred_lang",
            "trust_score", "created_at", "rename_required")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "photoUrl")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "trustScore")

    private val nullableInstantAdapter: JsonAdapter<Instant?> =
        moshi.adapter(Instant::class.java, emptySet(), "createdAt")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "renameRequired")

    @Volatile
    private var constructorRef: Constructor<User>? = null

    override fun toString(): String = buildString(26) {
            append("GeneratedJsonAdapter(").append("User").append(')')
        }

    /**
     * Required keys that are null or absent throw. Keys outside the options list are skipped, so
     * extra server fields do not break parsing.
     */
    override fun fromJson(reader: JsonReader): User {
        var id: String? = null
        var nickname: String? = null
        var colorHex: String? = null
        var photoUrl: String? = null
        var preferredLang: String? = null
        // Placeholder only: when trust_score is absent, its mask bit stays set and the
        // constructor's default replaces this 0.
        var trustScore: Int? = 0
        var createdAt: Instant? = null
        var renameRequired: Boolean? = null
        // Starts with every bit set. Bits 3 to 7 match option indexes 3 to 7, and each is cleared
        // once its key is read; a bit still set means that parameter takes its default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A key repeated in the input is read again and the later value wins; an unknown key
            // gives -1.
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        // An explicit JSON null for a required key fails here, while a key that
                        // never appears fails after the loop with missingProperty.
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                1 -> {
                    nickname = stringAdapter.fromJson(reader)
                    if (nickname == null) {
                        throw Util.unexpectedNull("nickname", "nickname", reader)
                    }
                }
                2 -> {
                    colorHex = stringAdapter.fromJson(reader)
                    if (colorHex == null) {
                        throw Util.unexpectedNull("colorHex", "color_hex", reader)
                    }
                }
                3 -> {
                    photoUrl = nullableStringAdapter.fromJson(reader)
                    // photo_url may be null, yet reading it still clears bit 3, so the value read,
                    // even null, is kept instead of the default.
                    mask = mask and (1 shl 3).inv()
                }
                4 -> {
                    // preferred_lang: non-null, but takes its default when absent.
                    preferredLang = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("preferredLang", "preferred_lang", reader)
                    mask = mask and (1 shl 4).inv()
                }
                5 -> {
                    // trust_score: non-null, but takes its default when absent.
                    trustScore = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("trustScore", "trust_score", reader)
                    mask = mask and (1 shl 5).inv()
                }
                6 -> {
                    // created_at — nullable.
                    createdAt = nullableInstantAdapter.fromJson(reader)
                    mask = mask and (1 shl 6).inv()
                }
                7 -> {
                    // rename_required — nullable Boolean.
                    renameRequired = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and (1 shl 7).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -249 is -1 with bits 3 to 7 cleared (binary 11111000 is 248), so this holds only when
        // all five defaultable keys were read. For example, a body without created_at leaves bit 6
        // set, which gives -185 and takes the else branch.
        if (mask == -249) {
            return User(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                nickname = nickname ?: throw Util.missingProperty("nickname", "nickname", reader),
                colorHex = colorHex ?: throw Util.missingProperty("colorHex", "color_hex", reader),
                photoUrl = photoUrl,
                preferredLang = preferredLang as String,
                trustScore = trustScore!!,
                createdAt = createdAt,
                renameRequired = renameRequired,
            )
        } else {
            // The parameter list is the eight field types followed by the int mask and the marker
            // type, matching Kotlin's defaults constructor; it must stay in step with User's
            // declared parameters.
            val localConstructor: Constructor<User> = this.constructorRef ?:
                User::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Instant::class.java, Boolean::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Fields whose mask bits are still set are passed as null or as a placeholder and are
            // ignored in favour of defaults; the final null fills the marker slot.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                nickname ?: throw Util.missingProperty("nickname", "nickname", reader),
                colorHex ?: throw Util.missingProperty("colorHex", "color_hex", reader),
                photoUrl,
                preferredLang,
                trustScore,
                createdAt,
                renameRequired,
                mask,
                null
            )
        }
    }

    /**
     * User values cannot be written as JSON null through this adapter.
     */
    override fun toJson(writer: JsonWriter, value_: User?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options list, whatever order they had on
        // input.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("nickname")
        stringAdapter.toJson(writer, value_.nickname)
        writer.name("color_hex")
        stringAdapter.toJson(writer, value_.colorHex)
        writer.name("photo_url")
        nullableStringAdapter.toJson(writer, value_.photoUrl)
        writer.name("preferred_lang")
        stringAdapter.toJson(writer, value_.preferredLang)
        writer.name("trust_score")
        intAdapter.toJson(writer, value_.trustScore)
        writer.name("created_at")
        nullableInstantAdapter.toJson(writer, value_.createdAt)
        writer.name("rename_required")
        nullableBooleanAdapter.toJson(writer, value_.renameRequired)
        writer.endObject()
    }
}
