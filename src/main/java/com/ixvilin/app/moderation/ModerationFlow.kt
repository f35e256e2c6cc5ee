package com.ixvilin.app.moderation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixvilin.app.designsystem.BannerItem
import com.ixvilin.app.designsystem.ReportTarget

/**
 * Moderation UI state: at most one open dialog of each kind, and the result
 * banner.
 */
class ModerationFlow {
    /**
     * Assigning a new target replaces any open one, so each dialog kind has at most one instance;
     * Compose readers recompose on every change.
     */
    var reportTarget: ReportTarget? by mutableStateOf(null)
    var blockTarget: ReportTarget? by mutableStateOf(null)
    var appeal: Appeal? by mutableStateOf(null)
    var banner: BannerItem? by mutableStateOf(null)

    fun report(target: ReportTarget) {
        reportTarget = target
    }

    fun block(target: ReportTarget) {
        blockTarget = target
    }

    /**
     * A second call replaces the pending appeal rather than queueing it.
     */
    fun appeal(field: String, value: String) {
        appeal = Appeal(field, value)
    }

    companion object {
        // Rate-limit banner only when the store recognises the error as a
        // rate-limit failure; every other error gets the generic banner.
        fun failureBanner(e: Throwable): BannerItem =
            if (ModerationStore.isReportRateLimited(e)) {
                BannerItem.reportRateLimited
            } else {
                BannerItem.reportFailed
            }
    }

    data class Appeal(val field: String, val value: String)
}
