/*
 * Repeats safe requests up to ATTEMPTS times on 5xx responses or transient network errors. Between
 * tries it sleeps on the calling thread with jittered exponential backoff.
 */
package com.ixvilin.app.net

import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.pow
import kotlin.random.Random

class RetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A request is safe if it is a GET or HEAD, or a Retrofit call whose interface method has
        // @Retry. Any other request gets exactly one attempt.
        val replaySafe = request.method in setOf("GET", "HEAD") ||
            request.tag(Invocation::class.java)?.method()?.isAnnotationPresent(Retry::class.java) == true
        var lastError: IOException? = null

        for (attempt in 1..ATTEMPTS) {
            try {
                val response = chain.proceed(request)
                // A 5xx on the last attempt is returned as-is. Earlier ones are closed before
                // retrying.
                if (!replaySafe || response.code < 500 || attempt == ATTEMPTS) return response
                response.close()
            } catch (e: IOException) {
                lastError = e
                // A cancelled call or a non-transient error ends retrying at once.
                if (!replaySafe || attempt == ATTEMPTS || chain.call().isCanceled() || !isTransient(e)) throw e
            }

            Thread.sleep(delayMs(attempt))
        }

        throw lastError ?: IOException("No network attempts.")
    }

    private fun isTransient(error: IOException): Boolean =
        error is SocketTimeoutException ||
            error is SocketException ||
            error is UnknownHostException

    companion object {
        const val ATTEMPTS = 3

        // Exponential backoff from 500 ms, capped at 8 s, with ±20% jitter.
        fun delayMs(attempt: Int): Long {
            // Attempt 1 waits 500 ms and attempt 2 waits 1000 ms, before jitter. Jitter turns 500
            // into anything from 400 to 600.
            val base = minOf(8_000.0, 500.0 * 2.0.pow(attempt - 1))
            return (base * (1 + Random.nextDouble(-0.2, 0.2))).toLong()
        }
    }
}
