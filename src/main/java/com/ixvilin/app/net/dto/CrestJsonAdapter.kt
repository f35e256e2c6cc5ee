/*
 * Converts a Crest to and from a JSON object whose keys match its seven properties. Reading
 * matches each key against one prebuilt options table and fills nullable locals. It then requires
 * that all seven keys were seen before it builds the Crest. Writing emits every key in a fixed
 * order, and both directions share the int and string adapters taken from the Moshi instance at
 * construction.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Moshi

class CrestJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<Crest> () {

    /**
     * Order matters here: selectName returns a position in this list, so "v" is 0 and "rank" is 6,
     * and the when branches in fromJson depend on exactly this numbering.
     */
    private val options: com.squareup.moshi.JsonReader.Options =
        com.squareup.moshi.JsonReader.Options.of("v", "shape", "division", "field", "charge", "emblem", "rank")

    /**
     * Shared by both Int properties, v and rank, just as stringAdapter below serves all five
     * string slots.
     */
    private val intAdapter: com.squareup.moshi.JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, kotlin.collections.emptySet(), "v")

    private val stringAdapter: com.squareup.moshi.JsonAdapter<String> =
        moshi.adapter(String::class.java, kotlin.collections.emptySet(), "shape")

    override fun toString(): String = "GeneratedJsonAdapter(Crest)"

    override fun fromJson(reader: com.squareup.moshi.JsonReader): Crest {
        reader.beginObject()
        // Each local starts as null, so a null after the loop means its key never appeared; a
        // repeated key overwrites the earlier value.
        var v: Int? = null
        var shape: String? = null
        var division: String? = null
        var field_: String? = null
        var charge: String? = null
        var emblem: String? = null
        var rank: Int? = null
        while (reader.hasNext()) {
            // For a name not in options this returns -1 without consuming the name, which is why
            // the -1 branch must skip the name before it skips the value.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for any property throws at once, naming the property
                    // and reader path, instead of reaching the missing-key checks.
                    v = intAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("v", "v", reader)
                }
                1 -> {
                    shape = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("shape", "shape", reader)
                }
                2 -> {
                    division = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("division", "division", reader)
                }
                3 -> {
                    field_ = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("field_", "field", reader)
                }
                4 -> {
                    charge = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("charge", "charge", reader)
                }
                5 -> {
                    emblem = stringAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("emblem", "emblem", reader)
                }
                6 -> {
                    rank = intAdapter.fromJson(reader) ?: throw com.squareup.moshi.internal.Util.unexpectedNull("rank", "rank", reader)
                }
                -1 -> {
                    // Unknown keys are ignored, and a nested object or array under such a key is
                    // skipped whole.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // These checks run only after endObject, in declaration order, so {"v":1} fails on shape
        // first even though five other keys are also absent.
        if (v == null) throw com.squareup.moshi.internal.Util.missingProperty("v", "v", reader)
        if (shape == null) throw com.squareup.moshi.internal.Util.missingProperty("shape", "shape", reader)
        if (division == null) throw com.squareup.moshi.internal.Util.missingProperty("division", "division", reader)
        if (field_ == null) throw com.squareup.moshi.internal.Util.missingProperty("field_", "field", reader)
        if (charge == null) throw com.squareup.moshi.internal.Util.missingProperty("charge", "charge", reader)
        if (emblem == null) throw com.squareup.moshi.internal.Util.missingProperty("emblem", "emblem", reader)
        if (rank == null) throw com.squareup.moshi.internal.Util.missingProperty("rank", "rank", reader)
        return Crest(v, shape, division, field_, charge, emblem, rank)
    }

    /**
     * A null Crest is refused rather than written as JSON null; wrap this adapter with nullSafe()
     * to allow it.
     */
    override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: Crest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All seven keys are written in declaration order whatever order they were read in.
        writer.beginObject()
        writer.name("v")
        intAdapter.toJson(writer, value_.v)
        writer.name("shape")
        stringAdapter.toJson(writer, value_.shape)
        writer.name("division")
        stringAdapter.toJson(writer, value_.division)
        writer.name("field")
        stringAdapter.toJson(writer, value_.field)
        writer.name("charge")
        stringAdapter.toJson(writer, value_.charge)
        writer.name("emblem")
        stringAdapter.toJson(writer, value_.emblem)
        writer.name("rank")
        intAdapter.toJson(writer, value_.rank)
        writer.endObject()
    }
}
