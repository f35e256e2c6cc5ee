package com.ixvilin.app.squad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.designsystem.SquadCrestView

/** A shield option previewed by the live crest in that shape. */
internal class ShapeTilePreview(
    private val shape: SquadCrest.ShieldShape,
    private val draft: MutableState<SquadCrest>,
) {
    @Composable
    operator fun invoke() {
        // Shows the current draft with only the shape swapped, so each tile previews the chosen
        // emblem.
        SquadCrestView(draft.value.copy(shape = shape), crestSize = 34.dp)
    }
}
