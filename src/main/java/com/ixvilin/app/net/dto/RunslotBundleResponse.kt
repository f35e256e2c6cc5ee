/*
 * Holds one city, the list of its runslots, and a version string.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RunslotBundleResponse(
    val city: City,
    val runslots: List<Runslot>,
    val version: String,
)
