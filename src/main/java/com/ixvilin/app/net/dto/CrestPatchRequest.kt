package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/** Partial PATCH body for the crest; every slot is optional. */
@JsonClass(generateAdapter = true)
data class CrestPatchRequest(
    val shape: String? = null,
    val division: String? = null,
    val field: String? = null,
    val charge: String? = null,
    val emblem: String? = null,
    val tag: String? = null,
)
