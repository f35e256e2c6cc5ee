/*
 * Holds the server's reply to a run upload; revision defaults to null when it is absent.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class RunUploadResponse(
  @Json(name = "run_id")
  public val runId: String,
  public val status: String,
  public val revision: Int? = null,
)
