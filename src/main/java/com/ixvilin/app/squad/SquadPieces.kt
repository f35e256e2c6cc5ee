/*
 * Shared Compose building blocks for squad screens: section cards, avatar chips, a captain pill,
 * stat tiles, and loading, failure and empty states, plus small row helpers. Each reads
 * IxvilinTheme.colors during composition and styles itself with the IxvilinType, IxvilinSpace and
 * IxvilinRadius tokens, so it follows the active theme. None of them holds state; callers pass in
 * text and callbacks. StatTile and RowSpacer are RowScope extensions, so they can only be called
 * inside a Row, where weight(1f) splits the leftover width among weighted children.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.OwnSquadTheme
import com.ixvilin.app.designsystem.IxvilinMicroLabel
import com.ixvilin.app.designsystem.IxvilinRadius
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType

/**
 * A section card — micro-label header above, rounded, padded surface.
 */
@Composable
fun SquadCard(
    label: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = IxvilinTheme.colors
    // The caller's modifier is applied before fillMaxWidth. When label is null, only the surface
    // is drawn, so no xs gap appears above it.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
        label?.let { IxvilinMicroLabel(it) }
        // Background comes before padding, so the rounded fill also covers the md padding. The
        // caller's content runs in this inner ColumnScope, which spaces its children by sm.
        Column(
            Modifier
                .fillMaxWidth()
                .background(colors.bgSurface, RoundedCornerShape(IxvilinRadius.card))
                .padding(IxvilinSpace.md),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
            content = content,
        )
    }
}

/** Theme-colored avatar chip; solid brand colors when [brand] is set. */
@Composable
internal fun AvatarChip(
    initial: String,
    theme: OwnSquadTheme = OwnSquadTheme.unowned,
    brand: Boolean = false,
    size: Int = 38,
) {
    val colors = IxvilinTheme.colors
    // The brand flag switches fill and ink together, so the initial always pairs with its own
    // background. The theme's colours are ignored whenever brand is true. size is read as dp, with
    // a default of 38.
    Box(
        Modifier
            .size(size.dp)
            .background(if (brand) colors.brandFill else theme.fill, RoundedCornerShape(IxvilinRadius.small)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initial,
            style = IxvilinType.textSubEmphasis,
            color = if (brand) colors.brandInk else theme.ink,
        )
    }
}

/** Captain marker. */
@Composable
internal fun CaptainPill() {
    val colors = IxvilinTheme.colors
    // The horizontal padding is xxs plus 2.dp. The circle background is drawn behind that padding.
    Text(
        "Captain",
        Modifier
            .background(colors.brandFill, CircleShape)
            .padding(horizontal = IxvilinSpace.xxs + 2.dp, vertical = 2.dp),
        style = IxvilinType.labelMicro,
        color = colors.brandInk,
    )
}

/**
 * A metric tile: the value sits on top and the micro label sits below. Because of weight(1f),
 * several tiles in one Row share the width equally, so three tiles each get a third.
 */
@Composable
internal fun RowScope.StatTile(label: String, value: String) {
    val colors = IxvilinTheme.colors
    Column(
        Modifier
            .weight(1f)
            .background(colors.bgRaised, RoundedCornerShape(IxvilinSpace.sm))
            .padding(horizontal = IxvilinSpace.xs, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value stays on one line and ends with an ellipsis when it is too long, so a long
        // number cannot make one tile taller than its neighbours.
        Text(value, style = IxvilinType.metricLarge, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        IxvilinMicroLabel(label)
    }
}

/**
 * A full-size progress screen. The spinner and message are centred as one group, with sm between
 * them.
 */
@Composable
internal fun SquadLoading(message: String, modifier: Modifier = Modifier) {
    val colors = IxvilinTheme.colors
    Column(
        modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = colors.brandFill)
        Text(message, style = IxvilinType.textFoot, color = colors.textSecondary)
    }
}

/**
 * An error block showing the title, the body and an optional detail in the danger colour (omitted
 * when null), then a full-width button that calls onRetry. The two padding calls stack, so the top
 * inset is md plus lg.
 */
@Composable
internal fun SquadFailure(title: String, body: String, detail: String?, action: String = "Try again", onRetry: () -> Unit) {
    val colors = IxvilinTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(IxvilinSpace.md)
            .padding(top = IxvilinSpace.lg),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
    ) {
        Text(title, style = IxvilinType.displayTitle, color = colors.textPrimary)
        Text(body, style = IxvilinType.textSub, color = colors.textSecondary)
        detail?.let { Text(it, style = IxvilinType.textFoot, color = colors.statusDanger) }
        Button(onClick = onRetry, Modifier.fillMaxWidth().padding(top = IxvilinSpace.xs)) {
            Text(action, style = IxvilinType.textSubEmphasis)
        }
    }
}

/**
 * A centred empty state. The button appears only when action is non-null; onAction defaults to a
 * no-op, so callers without an action can leave it out.
 */
@Composable
internal fun SquadEmpty(title: String, message: String, action: String? = null, onAction: () -> Unit = {}) {
    val colors = IxvilinTheme.colors
    Column(
        Modifier.fillMaxSize().padding(IxvilinSpace.lg),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = IxvilinType.displaySection, color = colors.textPrimary, textAlign = TextAlign.Center)
        Text(message, style = IxvilinType.textSub, color = colors.textSecondary, textAlign = TextAlign.Center)
        action?.let {
            Button(onClick = onAction, Modifier.padding(top = IxvilinSpace.xxs)) {
                Text(it, style = IxvilinType.textSubEmphasis)
            }
        }
    }
}

@Composable
internal fun Chevron() {
    // A trailing arrow glyph in the tertiary text colour, for rows that navigate.
    Text("›", style = IxvilinType.textBody, color = IxvilinTheme.colors.textTertiary)
}

/**
 * Takes all the leftover width in the row and pushes the children after it to the end. Next to
 * other weighted children, it shares the space according to the weights.
 */
@Composable
internal fun RowScope.RowSpacer() {
    Spacer(Modifier.weight(1f))
}

/** Button label with inline spinner while a mutation is in flight. */
@Composable
internal fun ButtonLabel(text: String, submitting: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While submitting, a 16dp spinner appears before the text, which stays visible, so the
        // button keeps its wording while it waits.
        if (submitting) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = IxvilinTheme.colors.brandInk)
        }
        Text(text, style = IxvilinType.textSubEmphasis)
    }
}
