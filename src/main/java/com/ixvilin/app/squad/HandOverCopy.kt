/*
 * Fixed text for handing captaincy to another member; nobody covers a squad with no other members.
 */
package com.ixvilin.app.squad

/** Copy for the hand-over-the-squad screen. */
object HandOverCopy {
    const val title = "Hand over the squad"
    const val body = "Pick who takes over as captain. You'll leave the squad right after."
    const val confirm = "Hand over"
    const val nobody = "There's nobody else in the squad to hand it to."
}
