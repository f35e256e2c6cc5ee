/*
 * Wraps a single required InviteLink under the JSON key invite_link.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InviteLinkEnvelope(
    @Json(name = "invite_link") val inviteLink: InviteLink,
)
