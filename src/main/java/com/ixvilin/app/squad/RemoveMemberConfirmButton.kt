package com.ixvilin.app.squad

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixvilin.app.designsystem.BannerItem
import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.designsystem.ModerationCopy
import com.ixvilin.app.moderation.ModerationFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Button that closes the confirmation and starts removing the member in the given scope
internal class RemoveMemberConfirmButton(
    private val scope: CoroutineScope,
    private val onRemove: suspend () -> Unit,
    private val view: View,
    private val onBack: () -> Unit,
    private val member: SquadStore.Member,
    private val confirming: MutableState<Boolean>,
    private val removing: MutableState<Boolean>,
    private val flow: ModerationFlow,
    private val colors: IxvilinColors,
) {
    /**
     * As an operator, an instance is called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // Both flags change synchronously before the launch, so the confirmation closes and the
        // removing state shows on this click, before the suspending removal begins; removing is
        // handed on with it.
        TextButton(onClick = {
            confirming.value = false; removing.value = true
            scope.launch { removeMember(onRemove, view, onBack, flow, member, removing) }
        }, content = RemoveButtonLabel(colors))
    }
}

/** The confirm button's "Remove" label in the danger colour. */
internal fun RemoveButtonLabel(colors: IxvilinColors): @Composable RowScope.() -> Unit = {
    Text("Remove", color = colors.statusDanger, style = IxvilinType.textSubEmphasis)
}

/**
 * Runs [onRemove]. Success confirms with a haptic and leaves the page; a failure rejects with a
 * haptic, re-enables Remove and says so in the flow's banner.
 */
internal suspend fun removeMember(
    onRemove: suspend () -> Unit,
    view: View,
    onBack: () -> Unit,
    flow: ModerationFlow,
    member: SquadStore.Member,
    removing: MutableState<Boolean>,
) {
    runCatching { onRemove() }
        .onSuccess {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            onBack()
        }
        .onFailure {
            view.performHapticFeedback(HapticFeedbackConstants.REJECT)
            removing.value = false
            flow.banner = BannerItem(ModerationCopy.removeFailedTitle(member.nickname), "Check your connection and try again.")
        }
}
