@file:JvmName("IxvilinErrorKt")

package com.ixvilin.app.net

import com.squareup.moshi.JsonDataException
import java.io.IOException

/** Error codes that are treated as transient and worth retrying later. */
private val RETRY_LATER_CODES = setOf(
    "auth.invalid_token",
    "auth.exchange_required",
    "runslot.geometry_stale",
    "validation.in_progress",
)

/**
 * Whether a failure is transient and worth retrying later. A [IxvilinError] is transient for a 5xx, 408/425/429, or a
 * code in [RETRY_LATER_CODES]; any other [IOException] or a [JsonDataException] is transient too.
 */
fun Throwable.isRetryLater(): Boolean = when (this) {
    is IxvilinError -> httpStatus >= 500 || httpStatus in setOf(408, 425, 429) || code in RETRY_LATER_CODES
    is IOException, is JsonDataException -> true
    else -> false
}
