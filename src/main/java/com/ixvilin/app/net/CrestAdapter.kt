package com.ixvilin.app.net

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.ixvilin.app.net.dto.Crest

// A crest the delegate can't parse reads as null instead of failing the surrounding parse.
internal object CrestAdapter {
    @FromJson
    fun fromJson(reader: JsonReader, delegate: JsonAdapter<Crest>): Crest? {
        // The whole value is consumed first, so the reader stays in step even when the delegate
        // throws.
        val value = reader.readJsonValue()
        return try {
            delegate.fromJsonValue(value)
        } catch (e: Throwable) {
            null
        }
    }
}
