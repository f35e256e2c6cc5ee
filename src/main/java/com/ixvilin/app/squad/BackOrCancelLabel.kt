/*
 * Chooses the back button text from the shared step state.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinType

/** The back button reads Cancel on the tag step, Back otherwise. */
internal class BackOrCancelLabel(
    private val colors: IxvilinColors,
    private val step: MutableState<CrestStep>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading step.value here makes the label recompose when the step changes: CrestStep.Tag
        // shows Cancel, and every other step shows Back.
        Text(
            if (step.value == CrestStep.Tag) "Cancel" else "Back",
            color = colors.textSecondary,
            style = IxvilinType.textSub,
        )
    }
}
