/*
 * Wraps one required squad object under the JSON key squad.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SquadEnvelope(val squad: Squad)
