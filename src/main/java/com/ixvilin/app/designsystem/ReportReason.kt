package com.ixvilin.app.designsystem

/**
 * The six report categories.
 *
 * [wire] is the value exchanged with the server; [title] is what the user reads.
 */
enum class ReportReason(val wire: String, val title: String) {
    HateOrSlurs("hateful", "Hate or slurs"),
    SexualContent("sexual", "Sexual content"),
    /**
     * The wire value is "harassment" though the title says violence. Wire values are matched
     * exactly, so changing one breaks fromWire and ModerationCopy.suspensionReason.
     */
    ViolenceOrThreats("harassment", "Violence or threats"),
    SpamOrScam("spam", "Spam or scam"),
    PretendingToBeSomeone("impersonation", "Pretending to be someone"),
    SomethingElse("other", "Something else");

    companion object {
        /**
         * The match is exact and case-sensitive; an unknown value gives null.
         */
        fun fromWire(wire: String): ReportReason? = entries.firstOrNull { it.wire == wire }
    }
}
