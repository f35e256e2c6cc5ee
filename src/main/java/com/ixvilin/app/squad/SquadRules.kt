package com.ixvilin.app.squad

import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.net.dto.CrestPatchRequest
import com.ixvilin.app.net.dto.CrestSuggestion

/**
 * Pure rules for the Squad feature.
 */
object SquadRules {
    // A 2–60 character creation name: ASCII letters, digits, spaces,
    // underscores, dots and hyphens.
    private val NAME = Regex("[A-Za-z0-9 _.\\-]{2,60}")

    /** Whether a trimmed creation name is acceptable. */
    fun isValidName(trimmed: String): Boolean = NAME.matches(trimmed)

    /** Whether a join field holds a complete eight-character code. */
    fun isValidJoinCode(trimmed: String): Boolean =
        trimmed.length == 8 && trimmed.all { it.isLetterOrDigit() }

    /**
     * The minimal crest patch between an [original] emblem and a [draft]:
     * a field is sent only when it changed.
     */
    fun crestPatch(
        original: SquadCrest,
        draft: SquadCrest,
        originalTag: String,
        tag: String,
    ): CrestPatchRequest {
        // Fields are compared by equality, so an unchanged draft yields an all-null patch that
        // isEmpty reports as empty.
        return CrestPatchRequest(
            shape = draft.shape.wire.takeIf { draft.shape != original.shape },
            division = draft.division.wire.takeIf { draft.division != original.division },
            field = draft.field.wire.takeIf { draft.field != original.field },
            charge = draft.charge.wire.takeIf { draft.charge != original.charge },
            emblem = draft.emblem.wire.takeIf { draft.emblem != original.emblem },
            // A sent tag must be exactly three characters.
            tag = tag.takeIf { it != originalTag && it.length == 3 },
        )
    }

    /** True when a patch would change nothing. */
    fun CrestPatchRequest.isEmpty(): Boolean =
        shape == null &&
            division == null &&
            field == null &&
            charge == null &&
            emblem == null &&
            tag == null

    /**
     * Lay a crest suggestion over the draft — the division, the field, and
     * the charge replace the draft's; the shape and emblem stay the draft's
     * own. A missing or unknown wire value keeps the draft's choice. Null when
     * the resulting field/charge pair fails the tincture rule.
     */
    fun applySuggestion(
        draft: SquadCrest,
        suggestion: CrestSuggestion,
    ): SquadCrest? {
        // A division wire string that matches no entry gives null and falls back to the draft's
        // division, just as a missing one does.
        val division =
            suggestion.division?.let { w -> SquadCrest.Division.entries.firstOrNull { it.wire == w } }
                ?: draft.division
        // tincture returns null for an unknown wire value, so the elvis keeps the draft's field;
        // the charge below works the same way.
        val field = suggestion.field?.let { tincture(it) } ?: draft.field
        val charge = suggestion.charge?.let { tincture(it) } ?: draft.charge
        // The tincture rule: field and charge must not both be metals or both colours.
        if (field.isMetal == charge.isMetal) return null
        // Reached only when the field and charge differ in metal-ness; copy keeps the shape,
        // emblem and every other property of the draft.
        return draft.copy(division = division, field = field, charge = charge)
    }

    /**
     * The first entry whose wire matches, or null when none does.
     */
    private fun tincture(wire: String): SquadCrest.CrestTincture? =
        SquadCrest.CrestTincture.entries.firstOrNull { it.wire == wire }

    /**
     * Whether a scoreboard read is the day-one empty state: no blocks held
     * (a missing count counts as none), at most one member, and no uploaded runs.
     */
    fun isDayOne(
        blocksHeld: Int?,
        memberCount: Int,
        hasUploadedRuns: Boolean,
    ): Boolean = (blocksHeld ?: 0) == 0 && memberCount <= 1 && !hasUploadedRuns
}
