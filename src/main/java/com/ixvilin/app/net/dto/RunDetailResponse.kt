/*
 * Bundles one run with its optional validation result and ground events; a missing ground_events
 * key decodes as an empty list.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RunDetailResponse(
    val run: Run,
    val validation: RunValidation? = null,
    @Json(name = "ground_events") val groundEvents: List<GroundEvent> = emptyList(),
)
