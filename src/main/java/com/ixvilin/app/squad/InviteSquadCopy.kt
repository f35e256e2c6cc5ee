package com.ixvilin.app.squad

import com.ixvilin.app.shell.InviteLink

/**
 * Copy for the invite screen. The header warns that a code joins the squad without approval.
 */
object InviteSquadCopy {

    const val title = "Invite a runner"

    const val retry = "Try again"

    /** The mechanic, said before anyone shares anything. */
    fun header(squadName: String): String =
        "Anyone with this code joins $squadName immediately — there's no approval step, " +
            "so only share it with who you mean to invite."

    /** Splits an eight-character code into two groups of four; other lengths stay as they are. */
    fun spaced(code: String): String =
        if (code.length == 8) code.take(4) + " " + code.drop(4) else code

    /** The share payload: the invite link and the code. */
    fun shareText(code: String, squadName: String): String {
        val link = InviteLink.url(code)
        // The raw code goes in the payload, unspaced. spaced("ABCD1234") gives "ABCD 1234" for
        // display only.
        return "Run with $squadName on IXVILIN: $link (invite code $code)"
    }

    const val share = "Share code"
    const val done = "Done"
    const val revoke = "Turn off this code"
    const val revoking = "Turning off…"
}
