package com.ixvilin.app.run

/**
 * Copy and selection of the offers shown on the run recap.
 */
object RecapOffers {
    const val squadDeadline =
        "Join a squad in the next 12 h and this run counts for it."

    const val squadTitle = "Make this run count"
    const val squadBody = "Solo runs are saved to your history. Blocks are claimed by squads."
    const val squadPrimary = "Find a squad"
    const val squadSecondary = "Later"

    const val healthTitle = "Want heart rate on your next run?"
    const val healthBody = "With Health Connect we can show your heart rate while you run and save each run as a workout."
    const val healthPrimary = "Connect Health"
    const val healthSecondary = "No thanks"

    const val notificationsTitle = "Know when this block changes hands"
    const val notificationsBody =
        "We'll tell you when someone takes a block you ran, and when your squad is contested."
    const val notificationsPrimary = "Turn on alerts"
    const val notificationsSecondary = "Not now"

    /**
     * Which offers to show, in order.
     *
     * Squad is offered to users without a squad who have not seen it yet. Health and
     * notifications are never offered together: when Health is offered, notifications wait.
     */
    fun decide(
        hasSquad: Boolean,
        squadOfferSeen: Boolean,
        healthStatus: PermissionOfferStatus,
        healthResolved: Boolean,
        notificationsStatus: PermissionOfferStatus,
        notificationsMayOffer: Boolean,
    ): List<RecapOffer> = buildList {
        // Add order is display order, so Squad always comes first.
        if (!hasSquad && !squadOfferSeen) add(RecapOffer.Squad)

        // Authorized, Denied and Unavailable all skip Health, as does an earlier answer recorded
        // in the ledger.
        val offersHealth = healthStatus == PermissionOfferStatus.NotDetermined && !healthResolved
        if (offersHealth) add(RecapOffer.Health)

        // Notifications wait while Health is offered, so at most one permission offer appears.
        // Squad can still sit alongside either.
        if (!offersHealth && notificationsStatus == PermissionOfferStatus.NotDetermined && notificationsMayOffer) {
            add(RecapOffer.Notifications)
        }
    }
}
