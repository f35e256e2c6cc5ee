package com.ixvilin.app.squad

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Joining a squad attributes the runner's last run if the join happens within
 * [window] after that run's end; the deadline is what the copy quotes.
 */
object RunAttributionPolicy {
    val window: Duration = Duration.ofHours(12)

    /** A join on or past this instant attributes nothing. */
    fun deadline(endedAt: Instant): Instant = endedAt.plus(window)

    /**
     * Strict less-than: a run ending at 08:00 stays open until just before 20:00 and is closed at
     * exactly 20:00.
     */
    fun isOpen(endedAt: Instant, now: Instant = Instant.now()): Boolean = now < deadline(endedAt)

    /**
     * The squad-tab advisory line, or null once the window has passed.
     * The deadline is shown as a local time in the given zone.
     */
    fun squadTabLine(
        endedAt: Instant,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String? {
        if (!isOpen(endedAt, now)) return null
        // Time only, with no date: a run ending at 22:00 shows 10:00 without saying that it is the
        // next day.
        val clock = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(locale)
            .format(deadline(endedAt).atZone(zone))
        return "Join by $clock and your last run counts for it."
    }
}
