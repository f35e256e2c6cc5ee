package com.ixvilin.app.squad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.ixvilin.app.net.dto.CrestPatchRequest

/** Save button label; reads No changes when the patch is empty. */
internal class SaveCrestButtonLabel(
    private val patch: CrestPatchRequest,
    private val isMutating: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // An empty patch means nothing differs, so the label reads No changes instead of Save
        // crest.
        ButtonLabel(
            if (with(SquadRules) { patch.isEmpty() }) "No changes" else "Save crest",
            isMutating,
        )
    }
}
