package com.ixvilin.app.designsystem

/**
 * What is being reported.
 */
sealed class ReportTarget {
    /**
     * A new subtype left out of isRunner is sent with wireType "squad".
     */
    data class Squad(val id: String, val name: String) : ReportTarget()
    data class Crest(val squadId: String, val name: String) : ReportTarget()
    data class Runner(val id: String, val name: String) : ReportTarget()
    data class Message(val id: String, val runnerId: String, val runnerName: String) : ReportTarget()
    data class Route(val runId: String, val runnerId: String, val runnerName: String) : ReportTarget()

    /** What the server calls the thing being reported. */
    val wireType: String get() = if (isRunner) "user" else "squad"

    /**
     * Message and Route resolve to their runner, and Crest to its squad. For example,
     * Message(runnerId = "r7") keys as "user:r7", the same as Runner("r7").
     */
    val wireId: String
        get() = when (this) {
            is Squad -> id
            is Crest -> squadId
            is Runner -> id
            is Message -> runnerId
            is Route -> runnerId
        }

    /** Wire type and wire id joined by a colon. */
    val key: String get() = "$wireType:$wireId"

    /**
     * Message and Route count as runners, so wireType sends them as "user"; every other target
     * goes as "squad".
     */
    val isRunner: Boolean get() = this is Runner || this is Message || this is Route

    val displayName: String
        get() = when (this) {
            is Squad -> name
            is Crest -> name
            is Runner -> name
            is Message -> runnerName
            is Route -> runnerName
        }

    /** The row label points at the target: reporting a message labels "Report message". */
    val reportRowTitle: String
        get() = when (this) {
            is Squad, is Crest -> "Report squad"
            is Runner, is Route -> "Report runner"
            is Message -> "Report message"
        }

    /** The row offers the crest checkbox only when there is a crest to report. */
    val offersCrestCheckbox: Boolean get() = this is Squad || this is Crest

    /** Tells the user what is sent with the report. */
    val disclosure: String
        get() = when (this) {
            is Squad, is Crest -> "We send the squad's name, tag and crest."
            is Runner -> "We send the runner's name."
            is Message -> "We send the runner's name and the message you reported."
            is Route -> "We send the runner's name and the run you reported."
        }
}
