/*
 * Holds the current user, with squad and membership optional and null by default.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeResponse(
    val user: User,
    val squad: Squad? = null,
    val membership: SquadMember? = null,
)
