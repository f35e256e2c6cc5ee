/*
 * Draws the Continue button of the first delete-account dialog; a tap empties the shared typed
 * text and sets the shared step to 2, which opens the typed confirmation dialog.
 */
package com.ixvilin.app.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixvilin.app.designsystem.IxvilinColors

@Composable
internal fun DeleteAccountConfirmButton(
    deleteText: MutableState<String>,
    deleteStep: MutableIntState,
    colors: IxvilinColors,
) {
    val continueDeleteWizard = remember(deleteText, deleteStep) {
        {
            // Cleared first so the typed dialog opens with an empty field rather than earlier
            // input.
            deleteText.value = ""
            deleteStep.intValue = 2
        }
    }
    TextButton(onClick = continueDeleteWizard) {
        Text("Continue", color = colors.statusDanger)
    }
}
