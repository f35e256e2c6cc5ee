/*
 * Draws one shield option as a tile bound to the shared draft, and shows it as selected while the
 * draft holds that shape.
 */
package com.ixvilin.app.squad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixvilin.app.designsystem.SquadCrest

/** Shield-tile content writing the shared draft. */
internal class ShapeTileContent(
    private val frozen: Boolean,
    private val draft: MutableState<SquadCrest>,
    private val refusedDraft: MutableState<SquadCrest>,
) {
    @Composable
    operator fun invoke(shape: SquadCrest.ShieldShape) {
        // A click copies the draft with only the shape changed, so the other crest fields are
        // kept; frozen disables the tile.
        Tile(
            selected = draft.value.shape == shape,
            label = shape.displayName,
            disabled = frozen,
            onClick = {
                draft.setDraft(refusedDraft, draft.value.copy(shape = shape))
            },
            icon = { ShapeTilePreview(shape, draft)() },
        )
    }
}
