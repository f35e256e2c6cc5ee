/*
 * Request body whose three fields may each be left out or null.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateSquadRequest(
    val name: String? = null,
    val tagline: String? = null,
    val doctrine: String? = null,
)
