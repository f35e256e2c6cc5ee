package com.ixvilin.app.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * HeatMeter — a horizontal gauge with the 0–100 heat value right-aligned:
 *
 * ```
 * [label]                              [0–100]%
 * ```
 *
 * Renders per [HeatMeterRule]:
 *  - An unfilled track in muted `brandFill`, and the filled region in `brandFill`, clamped at 100%.
 *  - A fixed marker at the 95% contest threshold in `statusWarn`.
 *  - A `statusWarn` end cap at the 100% edge of the track.
 *
 * The right-aligned numeric value comes from [HeatMeterRule.valueText] (e.g. "52%").
 *
 * @param label the subject description, e.g. a hex ID or a street name. When non-empty it is
 * rendered beside the value and included in the accessibility description. When empty, the
 * meter shows only the value and the accessibility description consists of the value alone.
 * @param heat the 0–100 heat value.
 */
@Composable
fun HeatMeter(
    label: String,
    heat: Double,
    modifier: Modifier = Modifier,
) {
    val c = IxvilinTheme.colors
    val valueText = HeatMeterRule.valueText(heat)
    // The same text serves as the accessibility description, e.g. "Heat 52%" without a label or
    // "Main St, heat 52%" with one.
    val description = if (label.isEmpty()) {
        "Heat $valueText"
    } else {
        "$label, heat $valueText"
    }
    // The description sits on the Column, so the label row and the gauge are announced as a single
    // element.
    Column(
        modifier = modifier.semantics { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Label (outer, truncates first) + right-aligned value line. The value is the load-bearing
        // readout so it never truncates; the optional subject label yields space to it.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
        ) {
            if (label.isNotEmpty()) {
                Text(
                    text = label,
                    style = IxvilinType.textSubEmphasis,
                    color = c.textPrimary,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // Without a label this weighted spacer takes the free width, so the value stays
                // pinned to the right edge.
                Spacer(modifier = Modifier.weight(1f))
            }
            // This fixed gap stays even when the label is ellipsized, so the label never touches
            // the value.
            Spacer(modifier = Modifier.width(IxvilinSpace.xs))
            Text(
                text = valueText,
                style = IxvilinType.metricMedium,
                color = c.textPrimary,
            )
        }
        // The gauge.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 2.dp)
                .height(6.dp),
        ) {
            val h = size.height
            val w = size.width
            // Half the height rounds both ends of the track and the fill into pill caps.
            val radius = CornerRadius(h / 2f)
            // Track.
            drawRoundRect(
                color = c.brandFill.copy(alpha = 0.18f),
                size = Size(w, h),
                cornerRadius = radius,
            )
            // Filled region.
            val filledW = (w * HeatMeterRule.fraction(heat).toFloat())
            // A heat of 0 or below gives a zero fraction, so no fill is drawn and only the track
            // shows.
            if (filledW > 0f) {
                drawRoundRect(
                    color = c.brandFill,
                    size = Size(filledW, h),
                    cornerRadius = radius,
                )
            }
            // Contest threshold marker at 95%.
            val thresholdX = w * (HeatMeterRule.contestNotchPercent / 100.0).toFloat()
            // The marker is 2dp wide, centred on 95% of the width (on a 200px track, x = 190px).
            // It extends 2dp above and below the track, and the bottom padding leaves room for the
            // lower overhang.
            drawRect(
                color = c.statusWarn,
                topLeft = Offset(thresholdX - 1.dp.toPx(), -2.dp.toPx()),
                size = Size(2.dp.toPx(), h + 4.dp.toPx()),
            )
            // End cap at 100%.
            drawRect(
                color = c.statusWarn,
                topLeft = Offset(w - 3.dp.toPx(), -2.dp.toPx()),
                size = Size(3.dp.toPx(), h + 4.dp.toPx()),
            )
        }
    }
}
