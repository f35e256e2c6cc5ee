/*
 * Draws the leave button's content from two caller-owned Boolean states and only reads them, never
 * writes them, so the label recomposes whenever either flag flips.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinType

/**
 * The label of the leave button: a spinner while leaving, and text that
 * asks for a second tap once armed.
 */
internal class LeaveSquadButtonLabel(
    private val colors: IxvilinColors,
    private val leaving: MutableState<Boolean>,
    private val armed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The spinner shows only while leaving and sits before the text, with end padding leaving
        // a gap between them.
        if (leaving.value) {
            CircularProgressIndicator(
                strokeWidth = 2.dp,
                color = colors.statusDanger,
                modifier = Modifier.padding(end = IxvilinSpace.xs),
            )
        }
        Text(
            when {
                // Leaving outranks armed: with both flags true, the text reads "Leaving…" rather
                // than the confirmation prompt.
                leaving.value -> "Leaving…"
                // Armed without leaving gives the prompt, and with neither flag set the text falls
                // through to "Leave squad".
                armed.value -> "Tap again to confirm"
                else -> "Leave squad"
            },
            color = colors.statusDanger,
            style = IxvilinType.textSubEmphasis,
        )
    }
}
