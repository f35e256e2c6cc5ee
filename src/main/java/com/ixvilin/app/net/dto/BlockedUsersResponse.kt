package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/** Envelope for a list of blocked users. */
@JsonClass(generateAdapter = true)
data class BlockedUsersResponse(
    val blocks: List<BlockedUser>,
)
