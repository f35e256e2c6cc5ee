/*
 * Renders a pill-shaped paused-run indicator: a drawn pause glyph, the word "Paused", a dimmed
 * separator dot and the elapsed pause time. formatDuration turns the caller's second count into
 * clock-style text, and the same string feeds both the visible label and the accessibility
 * description.
 */
package com.ixvilin.app.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Banner shown while the active run is paused.
 *
 * Visual: ember pill with a pause glyph and `Paused · M:SS` where M:SS
 * is the paused time.
 *
 * Caller-driven: the caller provides [pausedSeconds]; this composable does not
 * tick.
 */
@Composable
fun RunPausedBanner(
    pausedSeconds: Long,
    modifier: Modifier = Modifier,
) {
    // Formatted once so the screen-reader description and the visible duration cannot disagree.
    val durationText = formatDuration(pausedSeconds)
    Row(
        modifier = modifier
            .background(Tincture.Ember.onDarkMap, CircleShape)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .semantics { contentDescription = "Run paused for $durationText" },
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws a backdrop-colored disc filling the 14dp box, then two ember bars on top of it, so
        // the bars show in the pill's own color.
        Canvas(modifier = Modifier.size(14.dp)) {
            drawCircle(color = MapColors.mapBackdrop)
            // Two thin bars — pause glyph.
            val barW = size.width * 0.16f
            // The bars start at 28% of the height and run 44%, leaving 28% below, so they sit
            // vertically centered. Horizontally they span 32–48% and 52–68%, symmetric about the
            // middle with a 4% gap.
            val barH = size.height * 0.44f
            drawRect(
                color = Tincture.Ember.onDarkMap,
                topLeft = Offset(size.width * 0.32f, size.height * 0.28f),
                size = Size(barW, barH),
            )
            drawRect(
                color = Tincture.Ember.onDarkMap,
                topLeft = Offset(size.width * 0.52f, size.height * 0.28f),
                size = Size(barW, barH),
            )
        }
        Text(
            text = "Paused",
            color = MapColors.mapBackdrop,
            style = IxvilinType.textFoot.copy(fontWeight = FontWeight.SemiBold),
        )
        // The separator is drawn at 60% alpha so it recedes behind the two labels.
        Text(
            text = "·",
            color = MapColors.mapBackdrop.copy(alpha = 0.6f),
            style = IxvilinType.textFoot,
        )
        // The "tnum" feature asks for tabular figures, which keeps the width steady as the digits
        // change each update.
        Text(
            text = durationText,
            color = MapColors.mapBackdrop,
            style = IxvilinType.textFoot.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * Negative input is clamped to zero. For example, 3725 gives "1:02:05" and 125 gives "2:05". Below
 * an hour, minutes carry no leading zero.
 */
fun formatDuration(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    val hours = s / 3600
    val minutes = (s % 3600) / 60
    val secs = s % 60
    return if (hours > 0)
        "%d:%02d:%02d".format(hours, minutes, secs)
    else
        "%d:%02d".format(minutes, secs)
}
