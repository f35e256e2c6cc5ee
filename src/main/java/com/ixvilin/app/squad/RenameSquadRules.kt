package com.ixvilin.app.squad

/**
 * The rename form's rules. Length/charset checks are delegated to [SquadRules].
 */
object RenameSquadRules {
    /**
     * Display text only; canSave checks SquadRules.isValidName, so change both together.
     */
    const val hint = "2–60 characters. Letters, numbers, spaces, _ . -"

    /** Save gate: the draft passes the rules, differs from the current name, isn't already saving. */
    fun canSave(
        trimmed: String,
        currentName: String,
        isMutating: Boolean,
    ): Boolean = SquadRules.isValidName(trimmed) && trimmed != currentName && !isMutating
}
