package com.ixvilin.app.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * The IXVILIN **More** button: three dots in a [IxvilinMetrics.minTouchTarget]
 * square that open a [DropdownMenu] of actions on tap.
 *
 * The popover options are supplied as a [content] slot so the per-surface menu
 * lives in the host screen, not in this shared atom. Use [ReportMenuItems] to
 * drop in the standard report / block rows.
 *
 * @param highlighted when true the button gets a circular `bgMaterial` background.
 * @param content the popover menu rows. Receives a dismiss callback the host can
 *                call after an item is chosen.
 */
@Composable
fun IxvilinMoreButton(
    highlighted: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit,
) {
    val c = IxvilinTheme.colors
    var open by remember { mutableStateOf(false) }
    // The container carries the popover anchor so the menu opens below-start.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { open = true },
            modifier = Modifier
                .size(IxvilinMetrics.minTouchTarget)
                .then(if (highlighted) Modifier.background(c.bgMaterial, CircleShape) else Modifier)
                .semantics { contentDescription = "More" },
        ) {
            // Three filled dots in the secondary text colour.
            Canvas(Modifier.size(20.dp)) {
                // Centres sit at cx - 5dp, cx and cx + 5dp, so the three dots span 10dp + 2 ×
                // 1.6dp = 13.2dp and fit inside the 20dp canvas.
                val r = 1.6.dp.toPx()
                val gap = 5.dp.toPx()
                val cy = size.height / 2f
                val cx = size.width / 2f
                for (i in -1..1) {
                    drawCircle(c.textSecondary, r, Offset(cx + i * gap, cy))
                }
            }
        }
        // Tapping outside or pressing back clears the open flag.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The host gets a lambda that closes the menu. Items must call it, or the popover
            // stays open after a choice.
            content { open = false }
        }
    }
}

/**
 * The standard report / block popover rows, so every message list's overflow
 * menu reads the same.
 *
 * The Block row shows only for runner targets when [onBlockRunner] is given.
 * Pass [reportedDate] to render a disabled row with the reported-date foot
 * instead of the live Report row.
 */
@Composable
fun ColumnScope.ReportMenuItems(
    /** What's being reported for the Report row label. */
    target: ReportTarget,
    /** When non-null, render the disabled reported row with its date foot instead. */
    reportedDate: LocalDate? = null,
    /** When true, render the disabled "Already blocked" row instead of the live Block one. */
    isAlreadyBlocked: Boolean = false,
    /** Fired when the Report row is chosen. */
    onReport: () -> Unit,
    /** Fired when "Block runner" is chosen. Null hides the Block row entirely. */
    onBlockRunner: (() -> Unit)? = null,
    /** Dismiss the host popover after an item is chosen. */
    onDismiss: () -> Unit = {},
) {
    val c = IxvilinTheme.colors
    // A non-null reportedDate always replaces the live row. The disabled row uses a fixed title,
    // not target.reportRowTitle.
    if (reportedDate != null) {
        // Disabled row with the reported-date foot.
        DropdownMenuItem(
            text = { Text(text = "Report a problem") },
            onClick = {},
            trailingIcon = {
                Text(
                    text = ModerationCopy.reportedFoot(reportedDate),
                    style = IxvilinType.textFoot,
                    color = c.textTertiary,
                )
            },
            enabled = false,
        )
    } else {
        DropdownMenuItem(
            text = { Text(text = target.reportRowTitle) },
            onClick = {
                onDismiss()
                onReport()
            },
        )
    }
    // Both conditions are required, so non-runner targets never get a Block row even when a
    // callback is supplied.
    if (target.isRunner && onBlockRunner != null) {
        if (isAlreadyBlocked) {
            DropdownMenuItem(
                text = { Text(text = "Already blocked") },
                onClick = {},
                enabled = false,
            )
        } else {
            DropdownMenuItem(
                text = { Text(text = "Block runner", color = c.statusDanger) },
                onClick = {
                    onDismiss()
                    onBlockRunner()
                },
            )
        }
    }
}
