package com.ixvilin.app.profile

import android.os.Build

import com.ixvilin.app.net.IxvilinError

import java.io.IOException

/**
 * Pure presentation rules of the Settings/About surface: the app version string
 * and the email-report contract.
 */
object SettingsRules {
    /**
     * About-surface legal/support links in display order.
     */
    val aboutLinks: List<Pair<String, String>> = listOf(
        "Privacy policy" to "https://runclub.example/datenschutz.html",
        "Terms of use" to "https://runclub.example/nutzungsbedingungen.html",
        "Impressum" to "https://runclub.example/impressum.html",
        "Support page" to "https://runclub.example/support.html",
    )

    /** True when the typed confirmation reads "DELETE" (trimmed, case-insensitive). */
    fun isDeleteConfirmationValid(text: String): Boolean =
        text.trim().equals("DELETE", ignoreCase = true)

    /**
     * Composes "marketing (build)"; collapses when a part is missing
     * ("(build)" / a lone part, "—" when both are missing) instead of
     * showing raw nulls.
     */
    fun versionString(marketing: String?, build: String?): String = when {
        // For example, ("0.1.0", "1") gives "0.1.0 (1)", which is what appVersion returns.
        marketing != null && build != null -> "$marketing ($build)"
        marketing != null -> marketing
        build != null -> "($build)"
        else -> "—"
    }

    /**
     * Account-deletion failure text. No error branch claims the account was
     * deleted.
     */
    fun deletionErrorMessage(error: Throwable): String = when {
        // The auth.invalid_token check must stay above the general IxvilinError branch, or it can
        // never match.
        error is IxvilinError && error.code == "auth.invalid_token" -> "Your session expired. Sign in again, then retry."
        error is IxvilinError -> "Couldn't delete your account. Your account has not been deleted — try again."
        error is IOException -> "Check your connection and try again."
        else -> "Couldn't delete your account. Your account has not been deleted — try again."
    }

    /**
     * Squad row value: "Squad · Role"; without a squad just the "no squad"
     * empty text.
     */
    fun squadRowValue(squadName: String?, role: String?): String = when {
        // Only null counts as having no squad, so an empty squadName still takes the later
        // branches.
        squadName == null -> "No squad yet"
        role == null -> squadName
        else -> "$squadName · $role"
    }

    /** Version string of this build. */
    val appVersion: String
        get() = versionString("0.1.0", "1")

    /**
     * Body prefill for the "Report a problem" mail: an empty area for the
     * question itself, then a signature block with version + device.
     */
    fun reportProblemBody(version: String, device: String, system: String): String =
        "What happened?\n\n\n—\nIXVILIN $version\n$device · $system"

    /**
     * Defaults are read from Build on each call. With them, the subject reads "IXVILIN 0.1.0 (1) —
     * problem report".
     */
    fun reportProblemMailUri(
        version: String = appVersion,
        device: String = "${Build.MANUFACTURER} ${Build.MODEL}",
        system: String = "Android ${Build.VERSION.RELEASE}",
    ): String = mailto(
        "IXVILIN $version — problem report",
        reportProblemBody(version, device, system),
    )
}
