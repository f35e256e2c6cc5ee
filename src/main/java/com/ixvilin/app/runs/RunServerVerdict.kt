package com.ixvilin.app.runs

// The server's verdict on a run, as opposed to the state the client recorded
// locally.
sealed interface RunServerVerdict {
    data object NotUploaded : RunServerVerdict
    data object Pending : RunServerVerdict
    data class Validated(val contributes: Boolean) : RunServerVerdict
    data class Rejected(val reason: String?) : RunServerVerdict
    data class Unknown(val raw: String) : RunServerVerdict

    // A null status means the run was never uploaded; an unrecognised status
    // string comes back as Unknown.
    companion object {
        /**
         * Matching is exact, so any other case or spelling lands in Unknown. contributes only
         * matters for validated, and rejectionReason only for rejected.
         */
        fun of(
            rawStatus: String?,
            contributes: Boolean,
            rejectionReason: String? = null,
        ): RunServerVerdict = when (rawStatus) {
            "validated" -> Validated(contributes)
            "rejected" -> Rejected(rejectionReason)
            "pending" -> Pending
            null -> NotUploaded
            else -> Unknown(rawStatus)
        }
    }

    // Unknown statuses count as pending too.
    val isPending: Boolean
        get() = this is Pending || this is Unknown

    val badgeText: String?
        get() = when (this) {
            NotUploaded -> null
            // Kept in step with isPending, so an unknown status reads as still processing.
            Pending, is Unknown -> "Processing"
            is Validated -> if (contributes) "Counted" else "No score yet"
            is Rejected -> "Not counted"
        }

    /**
     * Unlike the badge, the detail text keeps Unknown apart from Pending and shows the raw status
     * string.
     */
    val detailText: String?
        get() = when (this) {
            NotUploaded -> null
            Pending -> "Uploaded — the server is validating this run."
            is Validated -> if (contributes) {
                "The server accepted this run."
            } else {
                "The server accepted this run, but it doesn't score yet — new accounts ramp up over their first 7 days."
            }
            is Rejected -> RunRejectionReason.sentence(reason)
            is Unknown -> "The server reported a status this app doesn't know yet ($raw)."
        }
}
