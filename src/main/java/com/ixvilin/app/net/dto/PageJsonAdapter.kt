/*
 * Reads and writes Page<T> as an object with items and next_cursor, taking the item type from the
 * one entry in types. fromJson fills locals from known keys and skips the rest. It then uses mask
 * to choose between the plain constructor and a reflective defaults constructor cached in
 * constructorRef. toJson always writes both keys.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

class PageJsonAdapter<T>(moshi: Moshi, types: Array<Type>) : JsonAdapter<Page<T>>() {
    /**
     * Page has one type parameter, so any other number of type arguments fails when the adapter is
     * created.
     */
    init { require(types.size == 1) { "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}" } }
    @Volatile
    private var constructorRef: Constructor<Page<T>>? = null
    private val options = JsonReader.Options.of("items", "next_cursor")
    /**
     * The element adapter is looked up for List<types[0]>, so items are decoded by whatever
     * adapter moshi holds for T.
     */
    private val listOfTNullableAnyAdapter: JsonAdapter<List<T>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, types[0]), emptySet(), "items")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "nextCursor")

    override fun fromJson(reader: JsonReader): Page<T> {
        var items: List<T>? = null
        var nextCursor: String? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> items = listOfTNullableAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items", "items", reader)
                // With only one optional field, reading next_cursor sets mask straight to -3,
                // which is -1 with bit 1 cleared, even when its value is null.
                1 -> { nextCursor = nullableStringAdapter.fromJson(reader); mask = -3 }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        if (mask == -3) {
            return Page(items ?: throw Util.missingProperty("items", "items", reader), nextCursor)
        }
        // Absent optional fields are filled in by the synthetic defaults constructor.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<Page<T>> = this.constructorRef
            ?: (Page::class.java.getDeclaredConstructor(
                List::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ) as Constructor<Page<T>>).also { this.constructorRef = it }
        // Here mask is still -1, so next_cursor takes its declared default of null; the last
        // argument fills the marker slot.
        return localConstructor.newInstance(
            items ?: throw Util.missingProperty("items", "items", reader), nextCursor, mask, null
        )
    }

    override fun toJson(writer: JsonWriter, value: Page<T>?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("items"); listOfTNullableAnyAdapter.toJson(writer, value.items)
        writer.name("next_cursor"); nullableStringAdapter.toJson(writer, value.nextCursor)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Page)"
}
