/*
 * Wraps a single User under the JSON key user.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserEnvelope(val user: User)
