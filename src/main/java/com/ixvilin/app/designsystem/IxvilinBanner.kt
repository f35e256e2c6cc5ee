/*
 * Shows a transient banner card and runs its timed, animated appearance. IxvilinBannerHost takes a
 * nullable BannerItem and remembers the last non-null one. It then starts a timer keyed on that
 * item, which calls onDismiss after durationMs. Visibility follows whether item is non-null, so
 * the exit animation plays once the caller passes null. IxvilinBanner draws the card: a title, a
 * message and an optional action text.
 */
package com.ixvilin.app.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun IxvilinBanner(
    item: BannerItem,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = IxvilinTheme.colors
    val shape = RoundedCornerShape(IxvilinRadius.card)
    // The end padding shrinks to xs when an action exists, because the action text adds its own
    // horizontal padding of xs.
    Row(
        modifier = modifier
            .padding(horizontal = IxvilinSpace.md)
            .fillMaxWidth()
            .shadow(elevation = 10.dp, shape = shape)
            .background(colors.bgRaised, shape)
            .border(IxvilinMetrics.hairlineWidth, colors.lineHairline, shape)
            .padding(
                start = IxvilinSpace.md,
                end = if (item.actionTitle == null) IxvilinSpace.md else IxvilinSpace.xs,
            )
            .padding(vertical = IxvilinSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.hair),
        ) {
            Text(
                text = item.title,
                color = colors.textPrimary,
                style = IxvilinType.textSubEmphasis,
            )
            Text(
                text = item.message,
                color = colors.textSecondary,
                style = IxvilinType.textFoot,
            )
        }
        // clickable sits before heightIn and the inner padding, so the whole padded,
        // minimum-touch-height box is tappable. wrapContentHeight then centers the text vertically
        // inside that box. The start padding stays outside the tap area.
        item.actionTitle?.let { actionTitle ->
            Text(
                text = actionTitle,
                modifier = Modifier
                    .padding(start = IxvilinSpace.xs)
                    .clickable(onClick = onAction)
                    .heightIn(min = IxvilinMetrics.minTouchTarget)
                    .padding(horizontal = IxvilinSpace.xs)
                    .wrapContentHeight(),
                color = colors.brandFill,
                style = IxvilinType.textSubEmphasis,
            )
        }
    }
}

@Composable
fun IxvilinBannerHost(
    item: BannerItem?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keeps the last non-null item so the exit animation can still render it.
    var shown by remember { mutableStateOf(item) }
    // This runs during composition. When item becomes null, shown keeps the previous value, so the
    // exit animation still has content to draw.
    item?.let { shown = it }
    // Keyed on item, a new item cancels the running delay and restarts it with the new duration. A
    // null item cancels the timer without calling onDismiss.
    LaunchedEffect(item) {
        if (item != null) {
            delay(item.durationMs)
            onDismiss()
        }
    }
    // Each slide lambda returns the full height, so the banner enters from below and leaves
    // downward.
    AnimatedVisibility(
        visible = item != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it },
        exit = fadeOut() + slideOutVertically { it },
    ) {
        // shown is null only when nothing has been shown yet; visible is false then too, so
        // nothing renders.
        shown?.let { visibleItem ->
            val onAction: () -> Unit = remember(onDismiss, visibleItem) {
                {
                    // The banner is dismissed first, then the item's optional action runs; a null
                    // action does nothing.
                    onDismiss()
                    visibleItem.action?.invoke()
                }
            }
            IxvilinBanner(
                item = visibleItem,
                onAction = onAction,
                modifier = Modifier.padding(vertical = IxvilinSpace.xs),
            )
        }
    }
}
