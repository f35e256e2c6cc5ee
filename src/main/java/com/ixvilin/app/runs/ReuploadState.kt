package com.ixvilin.app.runs

/** State of the re-upload control. */
sealed interface ReuploadState {
    /** No re-upload attempted in this session. */
    data object Idle : ReuploadState

    /** A re-upload is in flight. */
    data object InFlight : ReuploadState

    /** The server accepted the re-upload. */
    data object Accepted : ReuploadState

    /** The server rejected it again — [code] is the reason code, if any. */
    data class Rejected(val code: String?) : ReuploadState

    /** Not deliverable now — deferred with a [reason]. */
    data class Deferred(val reason: String) : ReuploadState
}
