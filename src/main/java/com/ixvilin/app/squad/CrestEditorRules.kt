/*
 * Holds the crest editor's fixed text, normalises typed tags, builds the banner for a suggested
 * tag, and turns a failed save into a CrestRefusal. The refusal mapping first separates
 * IxvilinError from other throwables, then matches the error code string. Some codes read a typed
 * payload (TagTaken, CrestTaken, CrestFrozen) for a suggestion or a list of frozen fields. Where a
 * suggestion exists, the error text is left null. The object keeps no state, so its calls can run
 * in any order.
 */
package com.ixvilin.app.squad

import com.ixvilin.app.designsystem.ModerationCopy
import com.ixvilin.app.net.IxvilinError

/**
 * Copy, tag helpers and the server-refusal mapping the crest editor needs.
 */
object CrestEditorRules {

    const val confirmNote = "The server checks uniqueness in your city when you save. If this crest is taken you'll be offered the nearest free one."
    const val frozenNote = "Locked at Rank III. Your tinctures and tag can still change."
    const val noChanges = "No changes"
    const val save = "Save crest"
    const val suggestionAction = "Use it"
    const val suggestionRefused = "The server's suggestion didn't fit. Pick a different pair."
    const val tagHintComplete = "Unique per city. The server checks when you save."
    const val tagHintShort = "Three letters, A–Z."

    /** Uppercase, strip non [A-Z], first three. */
    fun cleanTag(raw: String): String =
        raw.uppercase().filter { it in 'A'..'Z' }.take(3)

    /**
     * "<suggested> is free — <tag> is taken." When the tag itself was filter-refused, the
     * moderation copy is used instead.
     */
    fun tagBannerText(suggestion: String, typedTag: String, isFilterRefusal: Boolean): String {
        if (isFilterRefusal) return ModerationCopy.tagIsFree(suggestion)
        // Only the typed tag is uppercased here, so suggestion "ABD" with typed "abc" gives "ABD
        // is free — ABC is taken."
        return "$suggestion is free — ${typedTag.uppercase()} is taken."
    }

    /**
     * Maps a save failure to the text shown and the step it refuses. Unknown errors and codes
     * fall back to the error's message.
     */
    fun refusal(e: Throwable, tag: String): CrestRefusal {
        // Non-IxvilinError throwables show their own message, or the generic retry line when that is
        // null.
        val error = e as? IxvilinError
            ?: return CrestRefusal(errorText = e.message ?: "Couldn't save the crest. Try again.")
        // Codes must match exactly. Any other code falls to the error's own message, or to the
        // generic retry line when that message is null.
        return when (error.code) {
            "squad.crest_invalid" -> CrestRefusal(
                errorText = "A colour can't sit on a colour. Pick one metal and one colour.",
            )
            "squad.tag_taken" -> {
                // If the typed payload isn't TagTaken, the suggestion is null, and the refusal
                // instead uses the plain "taken" text built from the caller's tag.
                val suggestion = (error.typed as? IxvilinError.TagTaken)?.suggestion
                CrestRefusal(
                    step = CrestStep.Tag,
                    errorText = if (suggestion == null) "$tag is taken in your city." else null,
                    tagSuggestion = suggestion,
                )
            }
            "squad.tag_invalid" -> CrestRefusal(
                step = CrestStep.Tag,
                errorText = "A tag is exactly three letters, A–Z.",
            )
            "squad.crest_frozen" -> {
                // A missing or empty frozen list falls back to all three shape fields, the same
                // strings used as CrestStep frozenKey values.
                val frozen = (error.typed as? IxvilinError.CrestFrozen)?.frozenFields
                    ?.takeIf { it.isNotEmpty() }
                    ?.toSet()
                    ?: setOf("shape", "division", "emblem")
                CrestRefusal(
                    errorText = "Rank III locked this crest's shape. Tinctures and tag can still change.",
                    frozenFields = frozen,
                )
            }
            "squad.tag_not_allowed" -> CrestRefusal(
                step = CrestStep.Tag,
                errorText = "That tag isn't allowed.",
                tagSuggestion = (error.typed as? IxvilinError.TagTaken)?.suggestion,
                isFilterRefusal = true,
            )
            "squad.permission_denied" -> CrestRefusal(
                errorText = "Only the captain can change the crest.",
            )
            "squad.crest_taken" -> {
                // This is the only code that sets blocksNext, and it points the refusal at the
                // Tinctures step.
                val suggestion = (error.typed as? IxvilinError.CrestTaken)?.suggestion
                CrestRefusal(
                    step = CrestStep.Tinctures,
                    errorText = if (suggestion == null) {
                        "That crest is taken in this city. Try a different division or pair."
                    } else {
                        // With a suggestion present, the refusal carries the CrestSuggestion and
                        // no error text.
                        null
                    },
                    crestSuggestion = suggestion,
                    blocksNext = true,
                )
            }
            else -> CrestRefusal(errorText = error.message ?: "Couldn't save the crest. Try again.")
        }
    }
}
