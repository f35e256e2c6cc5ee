/*
 * Draws one territory mark on the map: a crest stacked over an optional tag label, both looked up
 * through the resolver by the placement's squad id.
 */
package com.ixvilin.app.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.ixvilin.app.designsystem.SquadCrestView
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinType

/** Territory mark: placed crest + optional tag text in the squad's tincture. */
@Composable
fun TerritoryCrestMark(
    placement: TerritoryCrestPlacement,
    squads: SquadTinctureResolver,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.hair),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The crest glows only for the viewer's own territory, and its size is passed as the
        // second positional argument.
        SquadCrestView(
            crest = squads.crest(placement.squadId),
            IxvilinMetrics.crestMapSize,
            glow = placement.isMine,
        )
        // No label appears when the resolver returns no tag, which happens when the squad has no
        // identity entry or no tag or usable name. The text uses the tincture's onDarkMap colour,
        // so the viewer's own squad is labelled in Ember.
        squads.tag(placement.squadId)?.let { tag ->
            Text(
                text = tag,
                style = IxvilinType.labelMicro,
                color = squads.tincture(placement.squadId).onDarkMap,
                textAlign = TextAlign.Center,
            )
        }
    }
}
