package com.ixvilin.app.shell

/**
 * What the shell does when an invite lands, decided by where the user is:
 * preview before sign-in, join once booted, otherwise hold the code.
 */
object InviteRouting {
    fun route(isSignedIn: Boolean, isBooted: Boolean): InviteRoute = when {
        // Sign-in is checked first, so a signed-out user always gets the preview, even once
        // booted.
        !isSignedIn -> InviteRoute.PreviewBeforeSignIn
        isBooted -> InviteRoute.Join
        else -> InviteRoute.Hold
    }
}
