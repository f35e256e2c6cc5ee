/*
 * Carries one report's contents: an optional reason, the note text, and whether the crest is
 * included.
 */
package com.ixvilin.app.designsystem

data class ReportSubmission(
    val reason: ReportReason?,
    val note: String,
    val includesCrest: Boolean,
)
