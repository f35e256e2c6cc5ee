package com.ixvilin.app.auth

import com.ixvilin.app.net.dto.AuthExchangeRequest
import java.util.Locale
import java.util.UUID

/**
 * Derive the profile payload (nickname + avatar color) from the Firebase identity.
 */
object NicknameDerivation {
    const val DEFAULT_COLOR = "#4ADE80"
    /**
     * Matches every character outside the set, so replacing removes them: "jo+run" becomes
     * "jorun".
     */
    private val disallowed = Regex("[^A-Za-z0-9_.-]")

    /**
     * @param email the Firebase email when present; its local part seeds the nickname.
     * @param uid   Firebase uid — fallback identity.
     * @param lang  language code; defaults to the OS locale.
     */
    fun profile(email: String?, uid: String, lang: String = systemLanguageCode()): AuthExchangeRequest {
        val seed = email?.substringBefore('@') ?: uid
        return AuthExchangeRequest(
            nickname = nickname(seed, uid),
            colorHex = DEFAULT_COLOR,
            preferredLang = lang,
        )
    }

    // Strip disallowed characters and cap at 40 chars.
    private fun cleanNickname(raw: String): String =
        raw.replace(disallowed, "").take(40)

    /**
     * Tries the cleaned seed, then the cleaned fallback, then "runner"; each must keep at least 2
     * chars, e.g. seed "é" cleans to "" and the fallback is used.
     */
    fun nickname(seed: String, fallback: String): String {
        cleanNickname(seed).let { if (it.length >= 2) return it }
        cleanNickname(fallback).let { if (it.length >= 2) return it }
        return "runner"
    }

    /** Fresh random suffix on a taken nickname. `suffix` is injectable for tests. */
    fun takenFallback(p: AuthExchangeRequest, suffix: String = hex4()): AuthExchangeRequest {
        // 35 chars, a hyphen and a 4-char suffix stay within the 40-char cap.
        val base = p.nickname.take(35)
        return p.copy(nickname = "$base-$suffix")
    }

    /** A nickname the server rejects gets regenerated to a neutral name. */
    fun notAllowedFallback(p: AuthExchangeRequest, suffix: String = hex4()): AuthExchangeRequest =
        p.copy(nickname = "runner-$suffix")

    /**
     * An empty language code from the root locale falls back to "en".
     */
    fun systemLanguageCode(): String =
        Locale.getDefault().language.ifEmpty { "en" }

    private fun hex4(): String =
        UUID.randomUUID().toString().take(4)
}
