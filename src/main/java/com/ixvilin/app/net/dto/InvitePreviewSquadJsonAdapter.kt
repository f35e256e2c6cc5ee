/*
 * Converts InvitePreviewSquad to and from a JSON object with snake_case keys, handing each value
 * to a Moshi adapter for its type. fromJson reads the object in one pass. It stores each
 * recognised key in a local and clears that parameter's bit in mask0. It then builds the result
 * through the plain constructor when every defaultable key was seen, or else through a defaults
 * constructor found by reflection and cached in constructorRef. toJson writes all nine keys in a
 * fixed order. The indices in options must match the when branches, and the mask bits must match
 * the constructor's parameter order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InvitePreviewSquadJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<InvitePreviewSquad>() {
    /**
     * Looked up on the first parse that lacks a defaultable key, then reused; two threads may both
     * look it up, and each stores an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<InvitePreviewSquad>? = null

    /**
     * selectName returns an index into this list, so branch 0 is id through branch 8 is city_name;
     * inserting a key shifts every later branch.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "id",
            "name",
            "tag",
            "crest",
            "color_hex",
            "member_count",
            "member_cap",
            "city_slug",
            "city_name",
        )

    /**
     * Shared by id and name; it yields null for a JSON null, which their branches reject with
     * unexpectedNull.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "id",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "tag",
        )

    private val nullableCrestAdapter: JsonAdapter<Crest?> =
        moshi.adapter(
            Crest::class.java,
            emptySet(),
            "crest",
        )

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(
            Int::class.javaObjectType,
            emptySet(),
            "memberCount",
        )

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.java,
            emptySet(),
            "memberCap",
        )

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("InvitePreviewSquad").append(')')
    }

    override fun fromJson(reader: JsonReader): InvitePreviewSquad {
        // Placeholder only: when member_cap is absent its bit stays set, and the constructor's
        // default replaces this 0.
        var memberCap = 0
        // Starts with every bit set. Each defaultable key that is read clears its parameter's bit,
        // from tag at bit 2 through city_name at bit 8, and a bit still set means that argument
        // takes its declared default.
        var mask0 = -1
        var id: String? = null
        var name: String? = null
        var tag: String? = null
        var crest: Crest? = null
        var colorHex: String? = null
        var memberCount: Int? = null
        var citySlug: String? = null
        var cityName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // id and name have no mask bit because they have no default; a JSON null
                    // throws here at once, while a missing key throws missingProperty after the
                    // loop.
                    id =
                        stringAdapter.fromJson(
                            reader,
                        ) ?: throw
                            Util.unexpectedNull(
                                "id",
                                "id",
                                reader,
                            )
                }
                1 -> {
                    name =
                        stringAdapter.fromJson(
                            reader,
                        ) ?: throw
                            Util.unexpectedNull(
                                "name",
                                "name",
                                reader,
                            )
                }
                2 -> {
                    tag =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    // The bit is cleared even when tag is null, so an explicit null is kept rather
                    // than replaced by the default.
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    crest =
                        nullableCrestAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    colorHex =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    memberCount =
                        nullableIntAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    memberCap =
                        intAdapter.fromJson(
                            reader,
                        ) ?: throw
                            Util.unexpectedNull(
                                "memberCap",
                                "member_cap",
                                reader,
                            )
                    // member_cap rejects null like id but also has a default, so it throws on null
                    // and otherwise clears bit 6.
                    mask0 = mask0 and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    citySlug =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    cityName =
                        nullableStringAdapter.fromJson(
                            reader,
                        )
                    mask0 = mask0 and 0xFFFFFEFF.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every optional field was present, so the primary constructor can be used.
        if (mask0 == 0xFFFFFE03.toInt()) {
            // Clearing bits 2 through 8 turns -1 into 0xFFFFFE03, the value checked above; id and
            // name can still throw missingProperty here.
            return InvitePreviewSquad(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                tag = tag,
                crest = crest,
                colorHex = colorHex,
                memberCount = memberCount,
                memberCap = memberCap,
                citySlug = citySlug,
                cityName = cityName,
            )
        } else {
            // Example: a body with only id, name and member_cap clears just bit 6, giving
            // 0xFFFFFFBF, so tag, crest, color_hex, member_count, city_slug and city_name take
            // their defaults. The lookup signature lists the nine property types, with memberCap
            // as primitive int, then an int mask and Moshi's marker type.
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<InvitePreviewSquad> =
                this.constructorRef ?: InvitePreviewSquad::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Crest::class.java,
                        String::class.java,
                        Int::class.javaObjectType,
                        Int::class.javaPrimitiveType,
                        String::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also {
                        this.constructorRef = it
                    }
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                name ?: throw Util.missingProperty("name", "name", reader),
                tag,
                crest,
                colorHex,
                memberCount,
                memberCap,
                citySlug,
                cityName,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: InvitePreviewSquad?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written whatever way the value was obtained; for null values the nullable
        // adapters write the null, and whether the key then appears depends on the writer's
        // serializeNulls setting.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("tag")
        nullableStringAdapter.toJson(writer, value_.tag)
        writer.name("crest")
        nullableCrestAdapter.toJson(writer, value_.crest)
        writer.name("color_hex")
        nullableStringAdapter.toJson(writer, value_.colorHex)
        writer.name("member_count")
        nullableIntAdapter.toJson(writer, value_.memberCount)
        writer.name("member_cap")
        intAdapter.toJson(writer, value_.memberCap)
        writer.name("city_slug")
        nullableStringAdapter.toJson(writer, value_.citySlug)
        writer.name("city_name")
        nullableStringAdapter.toJson(writer, value_.cityName)
        writer.endObject()
    }
}
