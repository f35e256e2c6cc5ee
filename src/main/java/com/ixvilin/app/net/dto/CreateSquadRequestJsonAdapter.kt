/*
 * Converts CreateSquadRequest to and from JSON with the keys name and city_id. fromJson gathers
 * fields in any order, skips unknown keys, and checks name only after the object closes. toJson
 * writes name and then city_id.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * name is required; city_id defaults to null, so an absent city_id needs no mask.
 */
class CreateSquadRequestJsonAdapter(moshi: Moshi) : JsonAdapter<CreateSquadRequest>() {
    private val options = JsonReader.Options.of("name", "city_id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "cityId")

    override fun fromJson(reader: JsonReader): CreateSquadRequest {
        var name: String? = null
        var cityId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null name fails here as an unexpected null instead of falling through to
                // the missing-property check.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> cityId = nullableStringAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // name is still null here only when the key never appeared, for example {"city_id":"x"},
        // which fails as a missing property.
        return CreateSquadRequest(name ?: throw Util.missingProperty("name", "name", reader), cityId)
    }

    override fun toJson(writer: JsonWriter, value: CreateSquadRequest?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("name"); stringAdapter.toJson(writer, value.name)
        // A null cityId follows the writer's serializeNulls setting: it is dropped when that
        // setting is off, which is Moshi's default, and written as null when it is on.
        writer.name("city_id"); nullableStringAdapter.toJson(writer, value.cityId)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CreateSquadRequest)"
}
