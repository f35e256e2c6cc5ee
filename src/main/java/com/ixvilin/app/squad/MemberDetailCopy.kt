package com.ixvilin.app.squad

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The squad-member detail surface. The copy states that run totals for
 * members aren't shared rather than implying any stats are shown.
 */
object MemberDetailCopy {
    const val title = "Member"
    /**
     * Shown where stats would be, so the empty space reads as a choice rather than as data that
     * failed to load.
     */
    const val noStats = "Run totals for squad members aren't shared yet."

    /** "Joined … · <date>": date only, or a fallback when the join time is unknown. */
    fun joinedLine(
        squadName: String,
        joinedAt: Instant?,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String =
        if (joinedAt != null) {
            "Joined $squadName · ${DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(joinedAt.atZone(zone))}"
        } else {
            "Member of $squadName"
        }
}
