package com.ixvilin.app.shell

import java.net.URI
import java.util.Locale

/**
 * Invite-link codec.
 * Accepts `https://<universalHost>/s/<CODE>` (also `http` and the `www.` host)
 * and `ixvilin://s/<CODE>`. A code is 8 letters or digits, returned uppercased.
 *
 * Every failure yields null.
 */
object InviteLink {
    const val universalHost = "runclub.example"
    const val pathSegment = "s"
    const val scheme = "ixvilin"

    fun parse(url: String?): String? {
        if (url == null) return null
        // A malformed URI yields null instead of throwing.
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val host = uri.host?.lowercase()
        // Empty segments are dropped, so "/s/CODE/" and "//s//CODE" both give ["s", "CODE"].
        val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        return when (uri.scheme?.lowercase()) {
            "https", "http" -> {
                if ((host == universalHost || host == "www.$universalHost") &&
                    segments.size == 2 && segments[0].lowercase() == pathSegment
                ) normalize(segments[1]) else null
            }
            "ixvilin" -> if (host == pathSegment && segments.size == 1) normalize(segments[0]) else null
            else -> null
        }
    }

    /** The canonical shareable link for a code, uppercased. */
    fun url(code: String): String =
        "https://$universalHost/$pathSegment/${code.uppercase()}"

    private fun normalize(raw: String): String? {
        // " ab12cd34 " becomes "AB12CD34"; any other length gives null.
        val code = raw.trim().uppercase()
        return code.takeIf { it.length == 8 && it.all { c -> c.isLetterOrDigit() } }
    }
}
