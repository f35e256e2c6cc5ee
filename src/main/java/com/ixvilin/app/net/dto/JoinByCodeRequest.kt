package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/**
 * Body of squads/join-by-code; code is required.
 */
@JsonClass(generateAdapter = true)
data class JoinByCodeRequest(val code: String)
