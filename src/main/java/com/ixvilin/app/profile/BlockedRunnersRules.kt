/*
 * Stateless helpers that choose the blocked-runners screen state and build its user-facing text,
 * so calls may come in any order.
 */
package com.ixvilin.app.profile

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object BlockedRunnersRules {
    /**
     * Cached rows take priority: 2 cached gives List even after a refresh; 0 cached gives Loading
     * until a refresh is attempted, then Empty.
     */
    fun phase(cachedCount: Int, refreshAttempted: Boolean): BlockedRunnersPhase = when {
        cachedCount > 0 -> BlockedRunnersPhase.List
        !refreshAttempted -> BlockedRunnersPhase.Loading
        else -> BlockedRunnersPhase.Empty
    }

    fun blockedLine(
        date: Instant?,
        locale: Locale = Locale.getDefault(),
    ): String {
        if (date == null) return "Blocked"
        // The instant becomes a date in the device's time zone, then is formatted medium-style for
        // the given locale.
        val formatted = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale)
            .format(date.atZone(ZoneId.systemDefault()).toLocalDate())
        return "Blocked $formatted"
    }

    fun unblockFailed(nickname: String): String =
        "Couldn't unblock $nickname. Check your connection and try again."
}
