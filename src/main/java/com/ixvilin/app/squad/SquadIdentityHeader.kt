/*
 * Composable building blocks that present a squad's crest identity. SquadIdentityHeader stacks a
 * centred column: the crest medallion, an optional tag, the name, a rank line and an optional edit
 * button. CrestScaleStrip draws one crest at 54, 36 and 24 dp side by side on a dark map backdrop.
 * Each of those three crests is wrapped by the private Labelled helper, which gives it a
 * fixed-height slot and a caption. All three composables take colours from IxvilinTheme, or from
 * MapColors for the backdrop, and take text styles from IxvilinType.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.MapColors
import com.ixvilin.app.designsystem.MapDarkTheme
import com.ixvilin.app.designsystem.OwnSquadTheme
import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.designsystem.SquadCrestView
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.net.dto.Squad

/**
 * Header showing a squad's identity.
 *
 * Renders, top to bottom: the crest medallion (54dp), the squad tag in
 * [OwnSquadTheme.fill] (if the squad has one), the display name, the rank
 * line, and an "Edit crest" text button.
 *
 * @param onEditCrest invoked by the "Edit crest" button; when null the button
 *   is not shown.
 */
@Composable
internal fun SquadIdentityHeader(
    squad: Squad,
    theme: OwnSquadTheme,
    onEditCrest: (() -> Unit)? = null,
) {
    val colors = IxvilinTheme.colors
    // Read once and used for both the medallion and the rank line, so the rank title always
    // describes the crest that is drawn.
    val displayCrest = squad.displayCrest

    // spacedBy only inserts gaps between children that are actually emitted, so a missing tag or
    // edit button leaves no stray xs gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = IxvilinSpace.xs),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same 54dp size as the hero in CrestScaleStrip.
        SquadCrestView(
            crest = displayCrest,
            crestSize = 54.dp,
        )

        // Tag in the squad's fill colour.
        squad.tag?.let { tag ->
            Text(
                text = tag,
                color = theme.fill,
                style = IxvilinType.textSubEmphasis,
            )
        }

        // The column only centres the text block as a whole; TextAlign.Center keeps the lines of a
        // long, wrapping name centred under the crest too.
        Text(
            text = squad.name,
            color = colors.textPrimary,
            style = IxvilinType.displayTitle,
            textAlign = TextAlign.Center,
        )

        // Rank line.
        Text(
            text = SquadCrest.rankTitle(displayCrest.rank),
            color = colors.textSecondary,
            style = IxvilinType.textFoot,
        )

        // A null callback removes the button entirely rather than showing a disabled one; the null
        // check also smart-casts onEditCrest so it can be passed as onClick.
        if (onEditCrest != null) {
            TextButton(onClick = onEditCrest) {
                Text(
                    text = "Edit crest",
                    color = colors.brandOnSurface,
                    style = IxvilinType.textSub,
                )
            }
        }
    }
}

/**
 * Renders one crest at the three sizes it must survive — the hero, the on-map
 * pin, and the in-list avatar — so a fill / emblem / ring combination can be
 * checked for legibility at every scale.
 *
 * Only the on-map pin is shown with the tag. Laid out on a dark map surface,
 * since a pin composes on the basemap.
 *
 * @param crest the crest to exercise.
 * @param tag the tag the on-map pin shows.
 */
@Composable
fun CrestScaleStrip(
    crest: SquadCrest,
    tag: String?,
    modifier: Modifier = Modifier,
) {
    // Dark map context so the on-map pin reads as it would against the map.
    MapDarkTheme {
        // Bottom alignment keeps the three Labelled columns sitting on the same floor, so their
        // captions line up in one row.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(IxvilinSpace.sm))
                .background(MapColors.mapBackdrop)
                .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.xs),
            horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.md, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Hero size, no tag.
            Labelled("Hero") {
                SquadCrestView(crest = crest, crestSize = 54.dp)
            }
            // On-map pin, with the tag.
            Labelled("On the map") {
                // Only this 36dp pin carries the tag, matching how a crest appears as a map
                // marker.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    SquadCrestView(crest = crest, crestSize = 36.dp)
                    tag?.let { Text(it, color = IxvilinTheme.colors.textPrimary, style = IxvilinType.labelMicro) }
                }
            }
            // In-list avatar, no tag.
            Labelled("In a list") {
                SquadCrestView(
                    crest = crest,
                    crestSize = 24.dp,
                )
            }
        }
    }
}

/** A crest-scale column: the content in a fixed-height slot above a small caption. */
@Composable
private fun Labelled(label: String, content: @Composable () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 62dp slot is taller than the largest crest (54dp) and aligns content to
        // BottomCenter. The 24, 36 and 54 dp crests therefore share a bottom edge, and every
        // caption starts at the same height.
        Box(modifier = Modifier.height(62.dp), contentAlignment = Alignment.BottomCenter) { content() }
        Text(
            text = label,
            color = IxvilinTheme.colors.textSecondary,
            style = IxvilinType.textFoot,
        )
    }
}
