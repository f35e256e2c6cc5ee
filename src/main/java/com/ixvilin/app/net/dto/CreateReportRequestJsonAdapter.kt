/*
 * Converts CreateReportRequest to and from a JSON object with snake_case keys. fromJson reads keys
 * in any order into nullable locals and skips unknown keys. It builds the request only after the
 * object closes, so a missing required field is reported once the whole object has been read.
 * toJson writes all five keys in a fixed order. The options list, the when branches in fromJson
 * and the key names in toJson must stay in step.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * note and includes_crest default to null, so absent ones need no mask.
 */
class CreateReportRequestJsonAdapter(moshi: Moshi) : JsonAdapter<CreateReportRequest>() {
    /**
     * selectName returns a name's index in this list, so 0 is target_type and 4 is includes_crest;
     * reordering the list without the branches sends values to the wrong fields.
     */
    private val options = JsonReader.Options.of("target_type", "target_id", "reason", "note", "includes_crest")
    /**
     * One non-null String adapter serves all three required fields: target_type, target_id and
     * reason.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "targetType")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "note")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "includesCrest")

    override fun fromJson(reader: JsonReader): CreateReportRequest {
        var targetType: String? = null
        var targetId: String? = null
        var reason: String? = null
        var note: String? = null
        var includesCrest: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required field fails here at once, while an absent one is
                // caught only after endObject; for example {"target_type":null} fails inside the
                // loop, and {} fails on target_type in the constructor call.
                0 -> targetType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("targetType", "target_type", reader)
                1 -> targetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("targetId", "target_id", reader)
                2 -> reason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reason", "reason", reader)
                // note and includes_crest treat null and absence alike: both leave the local null,
                // and null is also the constructor default.
                3 -> note = nullableStringAdapter.fromJson(reader)
                4 -> includesCrest = nullableBooleanAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        return CreateReportRequest(
            targetType ?: throw Util.missingProperty("targetType", "target_type", reader),
            targetId ?: throw Util.missingProperty("targetId", "target_id", reader),
            reason ?: throw Util.missingProperty("reason", "reason", reader),
            note,
            includesCrest,
        )
    }

    override fun toJson(writer: JsonWriter, value: CreateReportRequest?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("target_type"); stringAdapter.toJson(writer, value.targetType)
        writer.name("target_id"); stringAdapter.toJson(writer, value.targetId)
        writer.name("reason"); stringAdapter.toJson(writer, value.reason)
        // Whether a null note or includes_crest is written as null or left out follows the
        // writer's serializeNulls setting.
        writer.name("note"); nullableStringAdapter.toJson(writer, value.note)
        writer.name("includes_crest"); nullableBooleanAdapter.toJson(writer, value.includesCrest)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CreateReportRequest)"
}
