package com.ixvilin.app.net

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlinx.coroutines.runBlocking

// Adds the Accept, client and Authorization headers. On a 401 the token is force-refreshed
// and the request is sent once more with the new token.
class AuthInterceptor(
    private val tokens: TokenProvider,
    private val clientHeader: String,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // A null token sends the request without an Authorization header.
        val response = chain.proceed(withHeaders(chain.request(), token(forceRefresh = false)))
        if (response.code == 401) {
            val refreshed = token(forceRefresh = true)
            // If the refresh yields no token, the original 401 response is returned to the caller.
            if (refreshed != null) {
                // Closes the 401 response so its connection is released before the request is sent
                // a second time.
                response.close()
                return chain.proceed(withHeaders(chain.request(), refreshed))
            }
        }
        return response
    }

    // Blocking bridge to the suspend token fetch; any non-IO failure is reported as an IOException.
    private fun token(forceRefresh: Boolean): String? =
        try {
            runBlocking { tokens.token(forceRefresh) }
        } catch (e: IOException) {
            // Rethrown unchanged so that network errors are not wrapped twice.
            throw e
        } catch (e: Exception) {
            throw IOException("Couldn't reach the IXVILIN server.", e)
        }

    private fun withHeaders(request: Request, token: String?): Request =
        request.newBuilder()
            .header("Accept", "application/json")
            .header("X-Ixvilin-Client", clientHeader)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
}
