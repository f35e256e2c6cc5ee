/*
 * Writes instants as ISO-8601 text and reads timestamps carrying an offset, which parsing
 * requires.
 */
package com.ixvilin.app.net

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.Instant
import java.time.OffsetDateTime

internal object InstantAdapter {
    @ToJson
    fun toJson(value: Instant): String = value.toString()

    @FromJson
    fun fromJson(raw: String): Instant = OffsetDateTime.parse(raw).toInstant()
}
