/*
 * Wraps the optional error object of a server error response.
 */
package com.ixvilin.app.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal class ErrorEnvelope(val error: ErrorBody?)
