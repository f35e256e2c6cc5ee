/*
 * Report sheet rules: when sending is allowed, when the note counter shows, and how notes are
 * clamped.
 */
package com.ixvilin.app.designsystem

object ReportSheetRules {
    /**
     * Report mode needs only a reason, while any other mode needs a non-blank note.
     */
    fun canSend(mode: ReportMode, reason: ReportReason?, note: String) =
        if (mode is ReportMode.Report) reason != null else note.isNotBlank()

    fun counterText(note: String): String? = if (note.length >= ModerationCopy.noteCounterThreshold) "${note.length}/${ModerationCopy.noteLimit}" else null

    fun clamped(note: String): String = note.take(ModerationCopy.noteLimit)
}
