package com.ixvilin.app.designsystem

import android.text.format.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Every user-facing string of the account-safety surfaces: the report and
 * appeal sheet, the block/remove/delete confirmations, the blocked-runners
 * list, the suspension and ban screens, and the squad rename prompts.
 */
internal object ModerationCopy {

    // ── the shared sheet chrome ──────────────────────────────────────────

    const val sheetTitle: String = "Report"
    const val send: String = "Send"
    const val cancel: String = "Cancel"

    /** The reason step's header. */
    const val reasonHeader: String = "What's wrong?"

    // ── the note field ───────────────────────────────────────────────────

    /** The placeholder for the optional note. */
    const val notePlaceholder: String = "Anything else we should know? (optional)"

    /** The note's character cap. */
    const val noteLimit: Int = 280

    /** Typed length past which the remaining-characters counter shows. */
    const val noteCounterThreshold: Int = 240

    // ── the reported card's read-only states ─────────────────────────────

    /** The small print on a card the user has already reported, naming the date. */
    fun reportedFoot(date: LocalDate, locale: Locale = Locale.getDefault()): String {
        // The skeleton "d MMM" lets the platform pick the day/month order and separators for the
        // locale, e.g. "Mar 5" for en-US and "5 Mar" for en-GB. The year is never shown.
        val stamp = date.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "d MMM"), locale))
        return "You reported this on $stamp"
    }

    const val reportSentTitle: String = "Report sent."
    const val reportSentMessage: String = "We look at every report within 24 hours."
    const val reportNotSentTitle: String = "Report not sent."

    const val tryAgainMessage: String = "Check your connection and try again."

    const val reportRateLimitedMessage: String = "Too many reports just now. Try again later."

    const val reportedRow: String = "Reported"

    // ── blocking ─────────────────────────────────────────────────────────

    /** The block sheet's body: what changes once the runner is blocked. */
    const val blockBody: String =
        "They won't see your profile or your runs. You won't see their messages or join requests. They aren't told."

    const val blockButton: String = "Block"
    const val blockToo: String = "Block too?"

    fun blockTitle(name: String): String = "Block $name?"

    const val blockedRow: String = "Blocked"

    const val blockRunnerRow: String = "Block runner"

    fun blockFailedTitle(name: String): String = "Couldn't block $name."

    /** Shown in place of the name on a blocked runner's card. */
    const val blockedRunner: String = "Blocked runner"

    /** The initial shown on a blocked card — never the name. */
    const val blockedInitial: String = "–"

    /** Says where an unblock happens. */
    const val blockedRunnerNote: String =
        "You blocked this runner. Unblock them in Settings → Support → Blocked runners."

    // ── the appeal ───────────────────────────────────────────────────────

    const val appealLine: String = "Think this is wrong? Tell us."

    const val appealNotePlaceholder: String = "What should we have allowed?"

    const val appealTitle: String = "Tell us"

    /** What an appeal sends along. */
    const val appealDisclosure: String = "We send your name and this note."

    const val appealSentTitle: String = "Sent."
    const val appealSentMessage: String = "We'll look at this within 24 hours."

    const val suspendedTitle: String = "Your account is suspended."
    const val bannedTitle: String = "Your account is permanently banned."

    // ── a removed nickname ───────────────────────────────────────────────

    const val nicknameRenameBanner: String =
        "A moderator removed your nickname. You can choose a new one in a future update."

    /** The same banner where the name below it can be tapped to rename. */
    const val nicknameRenameBannerEditable: String =
        "A moderator removed your nickname. Tap your name below to choose a new one."

    // ── the squad name ───────────────────────────────────────────────────

    const val renameSquadTitle: String = "New squad name"
    const val renameSquadPlaceholder: String = "Squad name"
    const val renameSquadSave: String = "Save"

    const val squadRenameAction: String = "Rename"

    const val squadRenameBanner: String =
        "A moderator removed your squad's name. Choose a new one."

    // ── the squads management surface ────────────────────────────────────

    fun removeTitle(name: String): String = "Remove $name from the squad?"

    const val removeBody: String =
        "They keep every run and block they earned. They lose the squad."

    const val removeButton: String = "Remove"
    fun removeFailedTitle(name: String): String = "Couldn't remove $name."
    const val removeFromSquadRow: String = "Remove from squad"

    // ── the blocked-runners board ────────────────────────────────────────

    const val blockedRunnersTitle: String = "Blocked runners"
    const val noBlockedRunnersTitle: String = "No blocked runners."
    const val noBlockedRunnersMessage: String = "Anyone you block shows up here."

    const val unblock: String = "Unblock"
    const val unblockHint: String = "Unblock in Settings"

    // ── account deletion ─────────────────────────────────────────────────

    const val deleteAccountRow: String = "Delete my account"
    const val deleteAccountSubject: String = "Delete my account"

    // ── the gate: one line per failure ───────────────────────────────────

    const val tagNotAllowed: String = "That tag isn't allowed."
    const val nameNotAllowed: String = "That name isn't allowed. Try another."

    /** For text whose field cannot be named. */
    const val textNotAllowed: String = "That text isn't allowed. Try another."

    const val messageNotAllowed: String = "That message can't be sent."

    const val squadBlocked: String = "You can't join a squad with a runner you blocked."

    const val acceptBlocked: String = "You blocked this runner, so their request can't be accepted."

    /**
     * The suggestion is inserted as given; nothing here adds a prefix or quotes.
     */
    fun tagIsFree(suggestion: String): String = "$suggestion is free."

    // ── reporting the squad crest ────────────────────────────────────────

    const val crestCheckbox: String = "Report the crest too"

    // ── the field-to-copy table ──────────────────────────────────────────

    /**
     * Maps a rejected `field` and its optional `max` length to one short,
     * non-personalized line; without a field it falls back to a generic one.
     */
    fun fieldInvalid(field: String?, max: Int?): String =
        when {
            // A max without a field falls through to the generic line and is dropped. field "bio"
            // with max 160 gives "That bio is too long — 160 characters at most."
            field != null && max != null -> "That $field is too long — $max characters at most."
            // The field is spliced in verbatim, so it has to read as a noun in running English.
            field != null -> "The server didn't accept the $field. Check it and try again."
            else -> "The server didn't accept that. Check the form and try again."
        }

    /**
     * The code a suspension can carry → the human name of what was refused.
     *
     * `illegal` is the one code that is not a [ReportReason] wire value; any
     * other unknown code resolves to null.
     */
    fun suspensionReason(code: String?): String? {
        // Codes are matched after trimming and lowercasing, so " Spam " resolves like "spam".
        // Kotlin's lowercase() is locale-independent, so this does not depend on the device
        // language. A blank code becomes "" and ends in null.
        val key = code?.trim()?.lowercase() ?: return null
        return when (key) {
            "illegal" -> "Illegal content"
            else -> ReportReason.fromWire(key)?.title
        }
    }
}
