/*
 * Converts Squad to and from JSON with Moshi, mapping keys such as color_hex and member_cap onto
 * its fourteen properties. fromJson gathers values into locals in any key order. If every
 * defaulted property appeared, it calls the constructor directly; otherwise it reflectively calls
 * the defaults-aware constructor with a bit mask marking the absent ones. Only id and name are
 * required, and an explicit null for them or for member_cap throws. toJson emits all fourteen keys
 * in the same order as options.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

class SquadJsonAdapter(moshi: Moshi) : JsonAdapter<Squad>() {

    /**
     * These indices drive the when branches in fromJson, and each index also matches that
     * property's constructor parameter and mask bit. Reordering one list therefore requires
     * reordering the others.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "tagline",
        "doctrine", "color_hex", "captain_user_id", "city_id", "member_count", "created_at", "tag",
        "crest", "member_cap", "bastion_count", "rename_required")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "tagline")

    /**
     * Boxed Int adapter for member_count and bastion_count, which may be null. memberCap instead
     * uses intAdapter on the primitive type.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "memberCount")

    private val nullableInstantAdapter: JsonAdapter<Instant?> =
        moshi.adapter(Instant::class.java, emptySet(), "createdAt")

    private val nullableCrestAdapter: JsonAdapter<Crest?> = moshi.adapter(Crest::class.java,
        emptySet(), "crest")

    /**
     * Adapter for the primitive int type; fromJson still guards member_cap against null with
     * unexpectedNull.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "memberCap")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "renameRequired")

    @Volatile
    private var constructorRef: Constructor<Squad>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("Squad").append(')')
    }

    override fun fromJson(reader: JsonReader): Squad {
        var id: String? = null
        var name: String? = null
        var tagline: String? = null
        var doctrine: String? = null
        var colorHex: String? = null
        var captainUserId: String? = null
        var cityId: String? = null
        var memberCount: Int? = null
        var createdAt: Instant? = null
        var tag: String? = null
        var crest: Crest? = null
        // A primitive needs an initial value, so 0 is a placeholder. If member_cap is absent, bit
        // 11 stays set and the reflective constructor uses its default instead of this 0.
        var memberCap: Int = 0
        var bastionCount: Int? = null
        var renameRequired: Boolean? = null
        // All bits are set at the start. Each defaulted property read clears its own bit, from
        // tagline at bit 2 through renameRequired at bit 13. Bits 0 and 1, for id and name, are
        // never cleared.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value. An unknown key is skipped along with
            // its whole value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null for a required key fails here with unexpectedNull; an absent
                // key fails later with missingProperty.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                    reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                    "name", reader)
                2 -> {
                    // An explicit null still clears the bit, so null replaces the default instead
                    // of triggering it.
                    tagline = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    doctrine = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    colorHex = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    captainUserId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    cityId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    memberCount = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    createdAt = nullableInstantAdapter.fromJson(reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    tag = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                10 -> {
                    crest = nullableCrestAdapter.fromJson(reader)
                    mask = mask and 0xfffffbff.toInt()
                }
                11 -> {
                    // Null throws here even though memberCap has a default, because the property
                    // type cannot hold null. Leaving the key out is the only way to get the
                    // default.
                    memberCap = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("memberCap",
                        "member_cap", reader)
                    mask = mask and 0xfffff7ff.toInt()
                }
                12 -> {
                    bastionCount = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xffffefff.toInt()
                }
                13 -> {
                    renameRequired = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 0xffffdfff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffc003 has only bits 0, 1 and 14 upward set, which means all twelve defaulted bits
        // were cleared. Example: {"id":"a","name":"b","member_cap":5} clears only bit 11, giving
        // 0xfffff7ff. The reflective branch then runs, and the other eleven optional properties
        // take their defaults.
        if (mask == 0xffffc003.toInt()) {
            return Squad(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                tagline = tagline,
                doctrine = doctrine,
                colorHex = colorHex,
                captainUserId = captainUserId,
                cityId = cityId,
                memberCount = memberCount,
                createdAt = createdAt,
                tag = tag,
                crest = crest,
                memberCap = memberCap,
                bastionCount = bastionCount,
                renameRequired = renameRequired,
            )
        } else {
            // The lookup types must match the parameter types exactly. memberCount and
            // bastionCount are boxed Integer, memberCap is primitive int, and these are followed
            // by the Int mask and the marker type.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Squad> = constructorRef ?:
                Squad::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, Int::class.javaObjectType, Instant::class.java,
                    String::class.java, Crest::class.java, Int::class.javaPrimitiveType,
                    Int::class.javaObjectType, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Argument order must match that lookup. The mask tells the constructor which
            // arguments to replace with defaults, and the final null fills the marker.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                name ?: throw Util.missingProperty("name", "name", reader),
                tagline,
                doctrine,
                colorHex,
                captainUserId,
                cityId,
                memberCount,
                createdAt,
                tag,
                crest,
                memberCap,
                bastionCount,
                renameRequired,
                mask,
                null,
            )
        }
    }

    /**
     * Writing uses the same adapters as reading, so nullable properties go through the nullable
     * adapters. Whether null entries appear depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: Squad?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("tagline")
        nullableStringAdapter.toJson(writer, value_.tagline)
        writer.name("doctrine")
        nullableStringAdapter.toJson(writer, value_.doctrine)
        writer.name("color_hex")
        nullableStringAdapter.toJson(writer, value_.colorHex)
        writer.name("captain_user_id")
        nullableStringAdapter.toJson(writer, value_.captainUserId)
        writer.name("city_id")
        nullableStringAdapter.toJson(writer, value_.cityId)
        writer.name("member_count")
        nullableIntAdapter.toJson(writer, value_.memberCount)
        writer.name("created_at")
        nullableInstantAdapter.toJson(writer, value_.createdAt)
        writer.name("tag")
        nullableStringAdapter.toJson(writer, value_.tag)
        writer.name("crest")
        nullableCrestAdapter.toJson(writer, value_.crest)
        writer.name("member_cap")
        intAdapter.toJson(writer, value_.memberCap)
        writer.name("bastion_count")
        nullableIntAdapter.toJson(writer, value_.bastionCount)
        writer.name("rename_required")
        nullableBooleanAdapter.toJson(writer, value_.renameRequired)
        writer.endObject()
    }
}
