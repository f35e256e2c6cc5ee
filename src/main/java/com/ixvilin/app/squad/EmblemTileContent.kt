/*
 * Draws one emblem option as a tile bound to the shared draft, and shows it as selected while the
 * draft holds that emblem.
 */
package com.ixvilin.app.squad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixvilin.app.designsystem.SquadCrest

/** Emblem-tile content writing the shared draft. */
internal class EmblemTileContent(
    private val frozen: Boolean,
    private val draft: MutableState<SquadCrest>,
    private val refusedDraft: MutableState<SquadCrest>,
) {
    @Composable
    operator fun invoke(emblem: SquadCrest.Emblem) {
        // A click copies the draft with only the emblem changed, so the other crest fields are
        // kept; frozen disables the tile.
        Tile(
            selected = draft.value.emblem == emblem,
            label = emblem.displayName,
            disabled = frozen,
            onClick = {
                draft.setDraft(refusedDraft, draft.value.copy(emblem = emblem))
            },
            icon = { EmblemTilePreview(emblem, draft)() },
        )
    }
}
