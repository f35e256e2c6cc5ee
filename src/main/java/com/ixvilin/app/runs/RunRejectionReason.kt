package com.ixvilin.app.runs

/** Copy for a server rejection of a run. */
object RunRejectionReason {
    /** The sentence for a rejection, naming the server's reason code when it gave one. */
    fun sentence(reason: String?): String {
        val code = reason?.trim()?.ifEmpty { null } ?: return "The server didn't count this run."
        return "The server didn't count this run ($code)."
    }
}
