/*
 * Builds the user-facing text for joining a squad from an invite: the title, a member-count and
 * city line, the leave warning, the primary button label and fixed labels. joinMessage turns a
 * join failure into display text by matching IxvilinError codes first, then falling back on HTTP
 * status and the error's own message.
 */
package com.ixvilin.app.shell

import com.ixvilin.app.net.IxvilinError

/**
 * Copy and error mapping for the invite-join flow.
 */
object InviteJoinCopy {
    fun title(squadName: String): String = "Join $squadName?"

    /**
     * Null parts and an empty city are dropped before joining, so (1, "Oslo") gives "1 runner ·
     * Oslo" and (null, "") gives an empty string.
     */
    fun body(memberCount: Int?, cityName: String?): String = listOfNotNull(
        memberCount?.let { if (it == 1) "1 runner" else "$it runners" },
        cityName?.takeIf { it.isNotEmpty() },
    ).joinToString(" · ")

    fun leaveBody(current: String, new: String): String =
        "You're in $current. Joining $new leaves it."

    /**
     * A null current squad, or the same squad as the invite, yields "Join squad"; only a different
     * current squad yields "Leave and join".
     */
    fun primary(currentSquadId: String?, inviteSquadId: String): String =
        if (currentSquadId != null && currentSquadId != inviteSquadId) "Leave and join" else "Join squad"

    const val signInPrimary = "Sign in to join"
    const val joinPrimary = "Join squad"
    const val leaveAndJoinPrimary = "Leave and join"
    const val cancel = "Cancel"
    const val close = "Close"
    const val looking = "Looking up the invite…"
    const val expiredTitle = "This invite has expired."
    const val expiredBody = "Ask your friend for a new link."

    fun joinMessage(e: Throwable): String {
        // Errors other than IxvilinError show their own localized message, or the generic retry text
        // if they have none.
        val sq = e as? IxvilinError ?: return e.localizedMessage ?: "Couldn't join that squad. Try again."
        return when (sq.code) {
            "squad.invite_code_invalid" -> "That code isn't live. Check it with whoever shared it, or ask for a new one."
            "squad.member_cap_reached" -> "That squad is full."
            "squad.blocked" -> "You can't join a squad with a runner you blocked."
            "squad.already_member" -> "You're already in a squad. Pull to refresh."
            "auth.exchange_required" -> "Signed in, but this device hasn't finished registering. Try again in a moment."
            else -> when {
                // An unmapped code with status 500 or above gets the server-side text, ending in
                // the error's message or in "no detail" when that message is null or empty.
                sq.httpStatus >= 500 -> {
                    val status = sq.httpStatus
                    val detail = sq.message?.takeIf { it.isNotEmpty() } ?: "no detail"
                    "The server failed while joining the squad ($status). Nothing happened — this is a server-side error, not your code.\n$detail"
                }
                else -> sq.message ?: "Couldn't join that squad. Try again."
            }
        }
    }
}
