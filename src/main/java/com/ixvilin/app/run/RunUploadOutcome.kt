package com.ixvilin.app.run

/**
 * How one upload attempt ended. [Deferred] compares by value, so callers can match a reason.
 */
sealed interface RunUploadOutcome {
    /** The server holds the run under [serverRunId]. */
    data class Accepted(val serverRunId: String) : RunUploadOutcome

    /** The server refused this body for good; [code] is its error code, if any. */
    data class Rejected(val code: String?) : RunUploadOutcome

    /** Not delivered now; the row stays as it was for a later pass. */
    data class Deferred(val reason: String) : RunUploadOutcome
}
