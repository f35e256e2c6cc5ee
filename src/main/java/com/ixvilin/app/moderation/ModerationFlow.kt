/*
 * Holds moderation UI state and renders it: ModerationFlow keeps four observable fields, and
 * ModerationHost shows a report sheet, appeal sheet or block dialog whenever the matching field is
 * non-null. Setting a field back to null closes its surface. Each send posts its success banner at
 * once, before any store call. A failed store call then replaces that banner with a failure
 * banner. With no store, nothing is sent but the success banner still appears.
 */
package com.ixvilin.app.moderation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import com.ixvilin.app.designsystem.BannerItem
import com.ixvilin.app.designsystem.IxvilinBannerHost
import com.ixvilin.app.designsystem.IxvilinHaptics
import com.ixvilin.app.designsystem.ModerationCopy
import com.ixvilin.app.designsystem.ReportMode
import com.ixvilin.app.designsystem.ReportSheet
import com.ixvilin.app.designsystem.ReportTarget

/**
 * Moderation UI state: at most one open dialog of each kind, and the result
 * banner.
 */
class ModerationFlow {
    /**
     * Each field is backed by mutableStateOf, so a write recomposes ModerationHost; null means
     * that surface is closed.
     */
    var reportTarget: ReportTarget? by mutableStateOf(null)
    var blockTarget: ReportTarget? by mutableStateOf(null)
    var appeal: Appeal? by mutableStateOf(null)
    var banner: BannerItem? by mutableStateOf(null)

    /**
     * Replaces any target already open, so the sheet switches to the new one rather than stacking.
     */
    fun report(target: ReportTarget) {
        reportTarget = target
    }

    fun block(target: ReportTarget) {
        blockTarget = target
    }

    /**
     * Both strings are kept together so the appeal sheet and the later store.appeal call use the
     * same pair.
     */
    fun appeal(field: String, value: String) {
        appeal = Appeal(field, value)
    }

    companion object {
        // Rate-limit banner only when the store recognises the error as a
        // rate-limit failure; every other error gets the generic banner.
        fun failureBanner(e: Throwable): BannerItem =
            if (with(ModerationStore) { e.isReportRateLimited() }) {
                BannerItem.reportRateLimited
            } else {
                BannerItem.reportFailed
            }
    }

    data class Appeal(val field: String, val value: String)
}

/**
 * The in-chat moderation surfaces: the report sheet, the appeal variant, and the block
 * confirmation, plus the post-action banner.
 *
 * Every submit and block commit here fires [IxvilinHaptics.rigid] before acting.
 */
@Composable
fun ModerationHost(
    flow: ModerationFlow,
    store: ModerationStore? = null,
    /** Id of the signed-in user; appeals are only sent when it is known. */
    uid: String? = null,
    /** Called after a block commits. */
    onBlocked: (ReportTarget) -> Unit = {},
) {
    // Captured during composition because the send and confirm callbacks run outside it and still
    // need a view for haptics.
    val view = LocalView.current

    // ── Report sheet ────────────────────────────────────────────────────────────────
    flow.reportTarget?.let { target ->
        ReportSheet(
            mode = ReportMode.Report(target),
            onSend = { submission ->
                IxvilinHaptics.rigid(view)
                flow.banner = BannerItem.reportSent(
                    blockToo = if (target.isRunner && !(store?.isBlocked(target.wireId) ?: false)) {
                        { flow.block(target) }
                    } else null,
                )
                val reason = submission.reason ?: return@ReportSheet
                store?.launch {
                    // The reportSent banner was already set above, so a failure overwrites it. A
                    // submission without a reason returns earlier and sends nothing. The banner's
                    // block shortcut appears only for runners not already blocked, and a null
                    // store counts as not blocked.
                    runCatching {
                        store.report(target, reason, submission.note, submission.includesCrest)
                    }.onFailure { flow.banner = ModerationFlow.failureBanner(it) }
                }
            },
            onDismiss = { flow.reportTarget = null },
        )
    }

    // ── Appeal sheet ────────────────────────────────────────────────────────────────
    flow.appeal?.let { appeal ->
        val mode = ReportMode.Appeal(field = appeal.field, value = appeal.value)
        // Unlike the report path, the appeal is sent with only the note. A null uid skips the
        // store call while still showing appealSent.
        ReportSheet(
            mode = mode,
            onSend = { submission ->
                IxvilinHaptics.rigid(view)
                flow.banner = BannerItem.appealSent
                if (uid == null) return@ReportSheet
                store?.launch {
                    runCatching {
                        store.appeal(uid, appeal.field, appeal.value, submission.note)
                    }.onFailure { flow.banner = ModerationFlow.failureBanner(it) }
                }
            },
            onDismiss = { flow.appeal = null },
        )
    }

    // ── Block confirmation ─────────────────────────────────────────────────────────
    flow.blockTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { flow.blockTarget = null },
            title = { Text(text = ModerationCopy.blockTitle(target.displayName)) },
            text = { Text(ModerationCopy.blockBody) },
            confirmButton = {
                TextButton(onClick = {
                    flow.blockTarget = null
                    store?.launch {
                        // blockTarget is cleared before launching, so the dialog closes at once.
                        // Here the haptic and onBlocked run only after the block succeeds, not
                        // before it.
                        runCatching { store.block(target.wireId, target.displayName) }
                            .onSuccess {
                                IxvilinHaptics.rigid(view)
                                onBlocked(target)
                            }
                            .onFailure { flow.banner = BannerItem.blockFailed(target.displayName) }
                    }
                }) { Text(ModerationCopy.blockButton) }
            },
            dismissButton = { TextButton(onClick = { flow.blockTarget = null }) { Text(ModerationCopy.cancel) } },
        )
    }

    // ── Post-action banner, anchored bottom center ─────────────────────────────────
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The Box fills the screen so the banner's own BottomCenter modifier places it. Dismissing
        // sets banner to null, which removes it.
        IxvilinBannerHost(
            flow.banner,
            onDismiss = { flow.banner = null },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
