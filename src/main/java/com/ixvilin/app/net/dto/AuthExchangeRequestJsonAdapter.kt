/*
 * Converts AuthExchangeRequest to and from a JSON object keyed nickname, color_hex and
 * preferred_lang, reading every value through one shared String adapter. fromJson walks the
 * object's keys, skips unknown ones, and records in a bit mask whether preferred_lang appeared.
 * When it did, the data class constructor is called directly. Otherwise a reflected defaults
 * constructor, cached in constructorRef after lookup, builds the instance so that Kotlin supplies
 * the "en" default. toJson always writes all three keys, including a preferred_lang that only
 * holds the default.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AuthExchangeRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AuthExchangeRequest>() {
    /**
     * The order here fixes the indices selectName returns, so cases 0, 1 and 2 in fromJson depend
     * on it.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("nickname", "color_hex", "preferred_lang")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "nickname")

    @Volatile
    private var constructorRef: Constructor<AuthExchangeRequest>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("AuthExchangeRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): AuthExchangeRequest {
        var nickname: String? = null
        var colorHex: String? = null
        var preferredLang: String? = null
        // Every bit starts set, meaning "use the default", and only bit 2, for the third
        // constructor parameter, is ever cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    nickname = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("nickname", "nickname", reader)
                }
                1 -> {
                    colorHex = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("colorHex", "color_hex", reader)
                }
                2 -> {
                    preferredLang = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("preferredLang", "preferred_lang", reader)
                    // Clearing bit 2 turns -1 into 0xfffffffb, so
                    // {"nickname":"a","color_hex":"b","preferred_lang":"fr"} leaves mask0 equal to
                    // that value and takes the direct branch.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing nickname or color_hex throws in either branch; preferred_lang is the only key
        // that may be absent.
        if (mask0 == 0xfffffffb.toInt()) {
            return AuthExchangeRequest(
                nickname = nickname ?: throw Util.missingProperty("nickname", "nickname", reader),
                colorHex = colorHex ?: throw Util.missingProperty("colorHex", "color_hex", reader),
                preferredLang = preferredLang as String,
            )
        } else {
            // The extra Int carries the defaults mask and the last parameter is Moshi's marker
            // type; with bit 2 still set, Kotlin substitutes "en" for the null preferredLang.
            val localConstructor: Constructor<AuthExchangeRequest> = this.constructorRef ?:
                AuthExchangeRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                nickname ?: throw Util.missingProperty("nickname", "nickname", reader),
                colorHex ?: throw Util.missingProperty("colorHex", "color_hex", reader),
                preferredLang,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AuthExchangeRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("nickname")
        stringAdapter.toJson(writer, value_.nickname)
        writer.name("color_hex")
        stringAdapter.toJson(writer, value_.colorHex)
        writer.name("preferred_lang")
        stringAdapter.toJson(writer, value_.preferredLang)
        writer.endObject()
    }
}
