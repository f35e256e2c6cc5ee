package com.ixvilin.app.designsystem

/**
 * What the report sheet is for: a fresh report about something a runner
 * sees, or an appeal against a moderation action already taken.
 */
sealed interface ReportMode {

    /** A fresh report about [target]. */
    data class Report(val target: ReportTarget) : ReportMode

    /** An appeal about the moderated [field] and its [value]. */
    data class Appeal(val field: String, val value: String) : ReportMode
}
