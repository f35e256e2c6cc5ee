/*
 * Shows a Delete Account button that is enabled only while SettingsRules accepts the typed
 * confirmation text, and runs the deletion on the caller's coroutine scope. All the mutable states
 * belong to the caller. A press resets deleteStep to 0, sets deleting, and then either calls
 * onDeleted or stores an error message for the caller to display.
 */
package com.ixvilin.app.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.net.IxvilinApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteAccountAction(
    private val deleteStep: MutableIntState,
    private val deleting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: IxvilinApi,
    private val onDeleted: () -> Unit,
    private val deleteError: MutableState<String?>,
    private val deleteText: MutableState<String>,
    private val colors: IxvilinColors,
) {
    @Composable
    operator fun invoke() {
                    val deleteConfirmationValid = SettingsRules.isDeleteConfirmationValid(deleteText.value)
                    TextButton(
                        enabled = deleteConfirmationValid,
                        onClick = {
                            deleteStep.intValue = 0
                            deleting.value = true
                            scope.launch {
                                try {
                                    // onDeleted runs only if deleteAccount returns without
                                    // throwing; any Exception skips it, and SettingsRules turns
                                    // the exception into deleteError instead.
                                    api.deleteAccount()
                                    onDeleted()
                                } catch (e: Exception) {
                                    deleteError.value = SettingsRules.deletionErrorMessage(e)
                                }
                                // Reached after both success and a caught failure.
                                deleting.value = false
                            }
                        },
                    ) { Text("Delete Account", color = colors.statusDanger) }
    }
}
