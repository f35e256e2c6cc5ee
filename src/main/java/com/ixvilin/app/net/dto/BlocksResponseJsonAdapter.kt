/*
 * Reads and writes BlocksResponse as a JSON object whose only recognised key is "blocks". The list
 * and each Block go through an adapter taken from the supplied Moshi. fromJson collects the value
 * while scanning keys and builds the response only after the object closes.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class BlocksResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BlocksResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("blocks")

    private val listOfBlockAdapter: JsonAdapter<List<Block>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Block::class.java),
            emptySet(), "blocks")

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("BlocksResponse").append(')')
        }

    override fun fromJson(reader: JsonReader): BlocksResponse {
        var blocks: List<Block>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for "blocks" and -1 for any other key, so unknown keys are
            // skipped along with their values; a repeated "blocks" key overwrites the earlier
            // list.
            when (reader.selectName(options)) {
                0 -> blocks = listOfBlockAdapter.fromJson(reader) ?: throw Util.unexpectedNull("blocks",
                        "blocks", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An explicit JSON null fails at once with unexpectedNull, but a missing key is only
        // detected here, after endObject, as missingProperty.
        return BlocksResponse(
            blocks = blocks ?: throw Util.missingProperty("blocks", "blocks", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: BlocksResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("blocks")
        listOfBlockAdapter.toJson(writer, value_.blocks)
        writer.endObject()
    }
}
