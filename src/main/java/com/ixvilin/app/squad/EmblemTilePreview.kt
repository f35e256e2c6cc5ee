package com.ixvilin.app.squad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.designsystem.SquadCrestView

/** An emblem option previewed by the live crest bearing that emblem. */
internal class EmblemTilePreview(
    private val emblem: SquadCrest.Emblem,
    private val draft: MutableState<SquadCrest>,
) {
    @Composable
    operator fun invoke() {
        SquadCrestView(draft.value.copy(emblem = emblem), crestSize = 34.dp)
    }
}
