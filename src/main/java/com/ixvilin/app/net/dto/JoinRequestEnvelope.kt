package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/** Backend wraps the row in `{request: ...}`. */
@JsonClass(generateAdapter = true)
data class JoinRequestEnvelope(val request: SquadJoinRequest)
