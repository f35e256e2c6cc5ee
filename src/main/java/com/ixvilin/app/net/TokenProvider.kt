package com.ixvilin.app.net

/**
 * Supplies the current bearer token for requests.
 */
interface TokenProvider {
    /**
     * [forceRefresh] asks for a fresh token instead of a cached one. Null when no token is available.
     */
    suspend fun token(forceRefresh: Boolean): String?
}
