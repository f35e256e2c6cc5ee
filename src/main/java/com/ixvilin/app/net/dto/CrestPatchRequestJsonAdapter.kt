/*
 * Reads and writes CrestPatchRequest, where every slot may be absent or null. Reading records in a
 * bitmask which of the six keys appeared. If all six appeared, the constructor is called directly.
 * Otherwise a reflective constructor is looked up once, cached, and invoked with the mask so that
 * Kotlin default values fill the missing slots. Writing passes all six slots through one nullable
 * string adapter.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Moshi

class CrestPatchRequestJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<CrestPatchRequest> () {

    /**
     * Index order must match the when branches, from "shape" at 0 to "tag" at 5, and bit n of the
     * mask belongs to index n.
     */
    private val options: com.squareup.moshi.JsonReader.Options =
        com.squareup.moshi.JsonReader.Options.of("shape", "division", "field", "charge", "emblem", "tag")

    private val nullableStringAdapter: com.squareup.moshi.JsonAdapter<String?> =
        moshi.adapter(String::class.java, kotlin.collections.emptySet(), "shape")

    /**
     * Filled on the first partial object and then reused; threads racing here may each do the
     * lookup, but each stores an equivalent constructor.
     */
    @Volatile
    private var constructorRef: java.lang.reflect.Constructor<CrestPatchRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CrestPatchRequest)"

    override fun fromJson(reader: com.squareup.moshi.JsonReader): CrestPatchRequest {
        reader.beginObject()
        // Each cleared bit marks a key read from JSON; -64 means all six keys were present.
        var mask = -1
        var shape: String? = null
        var division: String? = null
        var field_: String? = null
        var charge: String? = null
        var emblem: String? = null
        var tag: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    shape = nullableStringAdapter.fromJson(reader)
                    // -2 clears bit 0, and the later constants -3, -5, -9, -17 and -33 clear bits
                    // 1 to 5. A key present with value null still clears its bit, so
                    // {"shape":null} counts as supplied.
                    mask = mask and -2
                }
                1 -> {
                    division = nullableStringAdapter.fromJson(reader)
                    mask = mask and -3
                }
                2 -> {
                    field_ = nullableStringAdapter.fromJson(reader)
                    mask = mask and -5
                }
                3 -> {
                    charge = nullableStringAdapter.fromJson(reader)
                    mask = mask and -9
                }
                4 -> {
                    emblem = nullableStringAdapter.fromJson(reader)
                    mask = mask and -17
                }
                5 -> {
                    tag = nullableStringAdapter.fromJson(reader)
                    mask = mask and -33
                }
                -1 -> {
                    // Unknown keys leave the mask unchanged.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: a body with only "shape" and "tag" gives -1 and -2 and -33 = -34, which is not
        // -64, so control falls through to the reflective path.
        if (mask == -64) {
            return CrestPatchRequest(
                shape = shape,
                division = division,
                field = field_,
                charge = charge,
                emblem = emblem,
                tag = tag,
            )
        }
        var localConstructor = constructorRef
        if (localConstructor == null) {
            // This signature matches Kotlin's default-arguments constructor: the six slots, an int
            // bitmask, and a marker parameter that is passed as null below.
            localConstructor = CrestPatchRequest::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        }
        // Set bits in the mask tell the constructor to use defaults; with -34, bits 1 to 4 are
        // set, so division, field, charge and emblem fall back to null.
        return localConstructor.newInstance(
            shape, division, field_, charge, emblem, tag, mask, null,
        )
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: CrestPatchRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("shape")
        // A null slot is written as JSON null, and the writer's serializeNulls setting decides
        // whether that key is kept in the output.
        nullableStringAdapter.toJson(writer, value_.shape)
        writer.name("division")
        nullableStringAdapter.toJson(writer, value_.division)
        writer.name("field")
        nullableStringAdapter.toJson(writer, value_.field)
        writer.name("charge")
        nullableStringAdapter.toJson(writer, value_.charge)
        writer.name("emblem")
        nullableStringAdapter.toJson(writer, value_.emblem)
        writer.name("tag")
        nullableStringAdapter.toJson(writer, value_.tag)
        writer.endObject()
    }
}
