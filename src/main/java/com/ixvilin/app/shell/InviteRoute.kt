package com.ixvilin.app.shell

/** What to do with an invite the moment it arrives — see [InviteRouting]. */
enum class InviteRoute {
    PreviewBeforeSignIn,
    Join,
    /**
     * Signed in but not booted: the code is kept until boot finishes.
     */
    Hold,
}
