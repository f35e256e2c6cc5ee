package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/**
 * Response for joining a squad by code. [squad] is always present;
 * [membership] may be absent.
 */
@JsonClass(generateAdapter = true)
data class JoinByCodeResponse(
    val squad: Squad,
    val membership: SquadMember? = null,
)
