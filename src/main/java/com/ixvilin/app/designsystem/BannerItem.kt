/*
 * Notices carry a title, a message and an optional labelled action; the companion builds
 * ready-made ones for report, appeal and block outcomes.
 */
package com.ixvilin.app.designsystem

/**
 * A small notice shown briefly after an action completes.
 */
class BannerItem(val title: String, val message: String, val actionTitle: String? = null, val action: (() -> Unit)? = null) {
    /**
     * Keyed on the label alone: a labelled notice lasts 6 seconds, an unlabelled one 3 seconds.
     */
    val durationMs: Long
        get() = if (actionTitle == null) 3_000L else 6_000L

    companion object {
        /**
         * With a null callback there is neither label nor action, so the notice lasts 3 seconds.
         */
        fun reportSent(blockToo: (() -> Unit)? = null): BannerItem = BannerItem(
            title = "Report sent.",
            message = "We look at every report within 24 hours.",
            actionTitle = if (blockToo != null) "Block too?" else null,
            action = blockToo,
        )

        /**
         * Each read of these getters builds a new instance.
         */
        val appealSent: BannerItem
            get() = BannerItem("Sent.", "We'll look at this within 24 hours.")

        val reportRateLimited: BannerItem
            get() = BannerItem("Report not sent.", "Too many reports just now. Try again later.")

        val reportFailed: BannerItem
            get() = BannerItem("Report not sent.", "Check your connection and try again.")

        fun blockFailed(name: String): BannerItem = BannerItem(ModerationCopy.blockFailedTitle(name), "Check your connection and try again.")
    }
}
