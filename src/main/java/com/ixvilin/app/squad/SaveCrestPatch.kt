package com.ixvilin.app.squad

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.net.dto.CrestPatchRequest

/**
 * Saves the patch and dismisses on success; on failure records the refusal,
 * jumps to its step and, if it blocks, remembers the refused draft.
 */
internal suspend fun saveCrestPatch(
    onSave: suspend (CrestPatchRequest) -> Unit,
    patch: CrestPatchRequest,
    onDismiss: () -> Unit,
    tag: MutableState<String>,
    refusal: MutableState<CrestRefusal?>,
    step: MutableState<CrestStep>,
    draft: MutableState<SquadCrest>,
    refusedDraft: MutableState<SquadCrest>,
) {
    runCatching { onSave(patch) }
        .onSuccess { onDismiss() }
        .onFailure { error ->
            if (error is CancellationException) throw error
            val parsed = CrestEditorRules.refusal(error, tag.value)
            refusal.value = parsed
            // A refusal with no step leaves the editor on the current step.
            parsed.step?.let { step.value = it }
            // Only a blocking refusal stores the draft that was sent.
            if (parsed.blocksNext) refusedDraft.value = draft.value
        }
}

/**
 * Sets the draft to [next]. The Next check compares the draft with [refusedDraft], so a different
 * crest is no longer blocked.
 */
internal fun MutableState<SquadCrest>.setDraft(refusedDraft: MutableState<SquadCrest>, next: SquadCrest) {
    value = next
}
