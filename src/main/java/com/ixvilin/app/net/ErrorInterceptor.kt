/*
 * Sits in the OkHttp chain and lets successful responses pass untouched. For any other response,
 * it reads the JSON error envelope once and raises IxvilinError with the status and any parsed
 * fields.
 */
package com.ixvilin.app.net

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import okhttp3.Interceptor
import okhttp3.Response

// Turns non-2xx responses into a typed IxvilinError; an unreadable body leaves code, message
// and details empty.
class ErrorInterceptor(moshi: Moshi) : Interceptor {
    private val envelope: JsonAdapter<ErrorEnvelope> = moshi.adapter(ErrorEnvelope::class.java)

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.isSuccessful) return response

        val body = try {
            // A null body, non-JSON text or a shape mismatch all fall into the catch and give a
            // null error.
            envelope.fromJson(response.body!!.string())?.error
        } catch (e: Throwable) {
            null
        }

        // A Retry-After value that is not a plain integer, such as an HTTP date, becomes null.
        throw IxvilinError(
            response.code,
            body?.code,
            body?.message,
            body?.details.orEmpty(),
            response.header("Retry-After")?.toLongOrNull(),
        )
    }
}
