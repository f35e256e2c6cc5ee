/*
 * Supplies the squad tab's user-facing strings as constants and small formatting functions, and
 * some of them come from SquadBrowseRules or SquadRules. Screens read the constants directly. The
 * formatters turn counts, instants, city ids and crest drafts into sentences. Each error mapper
 * near the end passes its Throwable to the private message helper. That helper handles throwables
 * that aren't IxvilinError and the registration-exchange code, then gives the IxvilinError to a
 * per-action lambda, falling back to the server's message and then to the action's fallback text
 * when the lambda returns null. The object keeps no state.
 */
package com.ixvilin.app.squad

import com.ixvilin.app.designsystem.ModerationCopy
import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.net.IxvilinError
import com.ixvilin.app.net.dto.CrestSuggestion
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The words of the squad tab, kept in one place.
 */
object SquadCopy {
    /**
     * For this const val to compile, SquadBrowseRules.title must itself be a compile-time
     * constant, and the same holds for searchHint below.
     */
    const val BROWSE_TITLE = SquadBrowseRules.title
    const val BROWSE_BACK_CD = "Back"
    const val BROWSE_SEARCH_HINT = SquadBrowseRules.searchHint
    const val BROWSE_LOADING = "Looking for squads…"
    /**
     * This is a getter, so it calls emptyTitle("") on every read. The blank query makes it "No
     * squads here yet."
     */
    val BROWSE_EMPTY: String get() = emptyTitle("")

    /** The browse list's line when nothing matches [query]. */
    fun browseNoMatch(query: String): String = emptyTitle(query)

    const val noGroundHeld = "No ground held. Loop a block to take it."
    const val requestSubtext = "The captain decides. You'll know either way."
    const val emptyNoQueryHint = "Be the first — start one."
    const val emptyWithQueryHint = "Check the spelling, or ask the captain for an invite code."
    const val loading = "Finding your squad…"
    const val squadFull = "This squad is full."
    const val shareInviteCode = "Share the invite code instead"
    const val noRequestsYet = "No one's asked to join yet."
    const val createFootnote =
        "Your tag and coat of arms are assigned when the squad is created. " +
            "You can change them afterwards."

    const val dayOne = "Your ground starts at zero."
    const val onboardingTitle = "No squad yet"
    const val onboardingBody =
        "Blocks are claimed by squads, not runners. Your runs are saved either way."

    const val pendingTitle = "Request sent · waiting on the captain"
    const val pendingSubtext = "You can request another squad while you wait"

    const val handOver = "Hand over the squad"

    /** Shown while a leave confirmation is armed. */
    const val leaveArmed = "Tap again to confirm"

    const val leaveConfirm = "The ground stays theirs. Your runs stay yours."

    /** Disbanding isn't built; this explains its absence. */
    const val disbandNote = "Disbanding a squad isn't available in this build yet."

    const val leaveSection = "LEAVE THE SQUAD"
    const val leaveIdle = "Leave squad"
    const val leaveCancel = "Stay"

    const val ownSquad = "This is your squad."

    const val joinHint =
        "Have an invite code from a captain? Enter it here — you're in " +
            "immediately, no approval needed."

    /** "You run with CASA" — the tag when there is one, the name otherwise. */
    fun runsWith(tag: String?, name: String): String = "You run with ${tag ?: name}"

    fun declined(squadName: String): String = "$squadName declined. Try another, or start your own."

    /** Names the trimmed query when there is one. */
    fun emptyTitle(query: String): String {
        // Because the query is trimmed, a query of only spaces such as "   " gets the no-query
        // line, and surrounding spaces never appear inside the quotes.
        val trimmed = query.trim()
        return if (trimmed.isEmpty()) "No squads here yet." else "No squad matches “$trimmed”."
    }

    /**
     * Only exactly 1 is singular, so 0 reads "0 requests".
     */
    fun requestsPill(count: Int): String = if (count == 1) "1 request" else "$count requests"

    /** Headline + detail for a load that didn't land. */
    fun failure(f: SquadStore.LoadFailure): Pair<String, String> =
        when (f) {
            is SquadStore.LoadFailure.Unreachable ->
                "Couldn't reach your squad" to
                    "The server didn't answer who you run with. Nothing is lost — try again."
            is SquadStore.LoadFailure.AuthNotEstablished ->
                "Finishing your sign-in" to
                    "IXVILIN hasn't confirmed your account on the server yet. " +
                    "Try again — if it keeps happening, sign out and back in."
        }

    /** "Requested 15 days ago", counted in calendar days in [zone]. */
    fun requestedAgo(
        sentAt: Instant,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Days are counted between local calendar dates, not 24-hour spans. For example, a request
        // sent at 23:50 and viewed at 00:10 the next day gives 1, which reads "Requested
        // yesterday" after only twenty minutes.
        val days = ChronoUnit.DAYS.between(
            sentAt.atZone(zone).toLocalDate(),
            now.atZone(zone).toLocalDate(),
        )
        return when {
            // This branch also covers a negative count, when sentAt falls on a later date than
            // now, which reads as today.
            days < 1 -> "Requested today"
            days == 1L -> "Requested yesterday"
            else -> "Requested $days days ago"
        }
    }

    /** "Requested 15d ago", the compact form. */
    fun requestedAgoShort(sentAt: Instant?, now: Instant = Instant.now()): String {
        if (sentAt == null) return "Requested"
        // Clamping to zero makes a sentAt in the future read "Requested just now". Integer
        // division rounds down: 90_000 s gives 1, so "Requested 1d ago", and 7_199 s gives
        // "Requested 1h ago".
        val s = (now.epochSecond - sentAt.epochSecond).coerceAtLeast(0)
        return when {
            s >= 86_400 -> "Requested ${s / 86_400}d ago"
            s >= 3_600 -> "Requested ${s / 3_600}h ago"
            s >= 60 -> "Requested ${s / 60}m ago"
            else -> "Requested just now"
        }
    }

    /** "2 members · 4 blocks", the line under a directory name. A missing
     *  member count reads as one member; a missing block count is left out. */
    fun directorySubtitle(memberCount: Int?, blocksHeld: Int?): String =
        buildList {
            // A null count and a count of 1 both give "1 member", while 0 gives "0 members". The
            // Elvis fallback is repeated because memberCount itself may still be null in the
            // plural branch.
            add(if ((memberCount ?: 1) == 1) "1 member" else "${memberCount ?: 1} members")
            // Tracing two cases: (2, 4) gives "2 members · 4 blocks", and (null, null) gives just
            // "1 member" with no separator.
            blocksHeld?.let { add(if (it == 1) "1 block" else "$it blocks") }
        }.joinToString(" · ")

    /**
     * Describes how the crest from the server's suggestion differs from the
     * draft, or says the closest free crest is ready when nothing differs.
     */
    fun crestSuggestion(
        suggestion: CrestSuggestion,
        draft: SquadCrest,
        cityId: String?,
    ): String {
        val differences = buildList {
            // When applySuggestion returns null, suggested is the draft itself. No difference is
            // then listed, and the "closest free crest is ready" sentence is returned.
            val suggested = SquadRules.applySuggestion(draft, suggestion) ?: draft
            if (suggested.division != draft.division) {
                // Division names are lowercased here, while field and charge names below keep
                // their display casing.
                add("${suggested.division.displayName.lowercase()} instead of ${draft.division.displayName.lowercase()}")
            }
            // Field and charge are reported together as one item when either changes, so a change
            // in the charge alone still names both pairs.
            if (suggested.field != draft.field || suggested.charge != draft.charge) {
                add(
                    "${suggested.field.displayName} · ${suggested.charge.displayName} " +
                        "instead of ${draft.field.displayName} · ${draft.charge.displayName}",
                )
            }
        }
        // Both outcomes start with this prefix, so the city name appears whether or not the crest
        // differs.
        val taken = "Taken in ${cityName(cityId)}"
        return if (differences.isEmpty()) {
            "$taken. The closest free crest is ready."
        } else {
            "$taken. Closest free crest: ${differences.joinToString(", ")}."
        }
    }

    /** The city's name for copy: kebab-case id with each word capitalised,
     *  or "your city" when the id is missing or has other characters. */
    fun cityName(cityId: String?): String {
        // Only letters, hyphens and spaces are accepted, so an id with a digit or underscore gives
        // "your city". Words are split on hyphens only: "rio-de-janeiro" becomes "Rio De Janeiro",
        // but "new york" becomes "New york".
        if (cityId.isNullOrEmpty() || !cityId.all { it.isLetter() || it == '-' || it == ' ' }) {
            return "your city"
        }
        return cityId.split('-').joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase() }
        }
    }

    /** Whether the server refused the name or text as unacceptable. */
    fun isFilterRefusal(e: Throwable): Boolean {
        // Anything that isn't a IxvilinError, or has no code, is not a refusal.
        val code = (e as? IxvilinError)?.code ?: return false
        // This is a plain membership test on the code string. The set is rebuilt on each call.
        return code in setOf("squad.name_not_allowed", "squad.text_not_allowed")
    }

    /** Specific copy for known codes; server failures include the server's message. */
    fun createMessage(e: Throwable): String = message(e, "Could not create the squad. Try again.") { err ->
        when (err.code) {
            "squad.already_member" -> "You are already in a squad. Pull to refresh."
            "squad.name_not_allowed" -> "That name isn't allowed. Try another."
            "squad.text_not_allowed" -> "That text isn't allowed. Try another."
            "squad.invalid_name" ->
                "That name has characters the server won't take. Letters, numbers, spaces, _ . - only."
            "request.invalid" -> {
                // If typed is not an InvalidRequest, both field and max are passed to fieldInvalid
                // as null.
                val typed = (err.typed as? IxvilinError.InvalidRequest)
                ModerationCopy.fieldInvalid(typed?.field, typed?.max)
            }
            else ->
                if (err.httpStatus >= 500)
                    "The server failed while creating the squad (${err.httpStatus}). " +
                        "Nothing was created — this is a server-side error, not your name.\n${err.message}"
                else null
        }
    }

    /**
     * Unknown codes below 500 return null, so the helper shows the server's own message, or the
     * fallback when that is null.
     */
    fun joinMessage(e: Throwable): String = message(e, "Couldn't join that squad. Try again.") { err ->
        when (err.code) {
            "squad.member_cap_reached" -> "That squad is full."
            "squad.already_member" -> "You're already in a squad. Pull to refresh."
            "squad.blocked" -> "You can't join a squad with a runner you blocked."
            "squad.invite_code_invalid" ->
                "That code isn't live. Check it with whoever shared it, or ask for a new one."
            else ->
                if (err.httpStatus >= 500)
                    "The server failed while joining the squad (${err.httpStatus}). " +
                        "Nothing happened — this is a server-side error, not your code.\n${err.message}"
                else null
        }
    }

    /**
     * Unlike the create and join mappers, the serverFailed branch puts the status in the text but
     * leaves out the server's message.
     */
    fun requestMessage(e: Throwable): String = message(e, "Couldn't send the request. Try again.") { err ->
        when (err.code) {
            "squad.member_cap_reached" -> "That squad filled up."
            "squad.already_member" -> "You're already in a squad. Pull to refresh."
            "squad.blocked" -> "You can't join a squad with a runner you blocked."
            else -> serverFailed(err, "sending the request", "Nothing was sent")
        }
    }

    fun decisionMessage(e: Throwable): String =
        message(e, "Couldn't decide that request. Try again.") { err ->
            when (err.code) {
                "squad.member_cap_reached" -> "Your squad is full — there's no room to accept."
                "squad.blocked" -> "You blocked this runner, so their request can't be accepted."
                "squad.permission_denied" -> "Only the captain can decide requests."
                "request.user_already_in_squad" -> "That runner joined another squad in the meantime."
                else -> serverFailed(err, "deciding", "Nothing changed")
            }
        }

    /**
     * The code is checked before the status, so member_not_found wins even when the status is 5xx.
     */
    fun leaveMessage(e: Throwable): String = message(e, "Couldn't leave the squad. Try again.") { err ->
        when {
            err.code == "squad.member_not_found" -> "You're already out of this squad."
            err.httpStatus >= 500 -> "The server failed while leaving the squad. Nothing changed — try again."
            else -> null
        }
    }

    fun handOverMessage(e: Throwable): String =
        message(e, "Couldn't hand over the squad. Try again.") { err ->
            when (err.code) {
                "squad.captain_transfer_self" -> "You're already the captain."
                "squad.permission_denied" -> "Only the captain can hand over the squad."
                "squad.transfer_target_not_member" ->
                    "That runner isn't an active member anymore. " +
                    "Pull to refresh and try again."
                else ->
                    if (err.httpStatus >= 500)
                        "The server failed while handing over the squad. Nothing changed — try again."
                    else null
            }
        }

    fun inviteMessage(e: Throwable): String = message(e, "Couldn't load the invite code. Try again.") { err ->
        when {
            // As in leaveMessage, these code checks run before the status check.
            err.code == "squad.permission_denied" -> "Only the captain can manage the invite code."
            err.code == "squad.invite_link_unavailable" -> "The server couldn't allocate a code just now. Try again."
            err.httpStatus >= 500 -> "The server failed while fetching the invite code. Try again."
            else -> null
        }
    }

    /**
     * For example, status 503 with "deciding" and "Nothing changed" gives "The server failed while
     * deciding (503). Nothing changed — try again." Below 500 it returns null, so the caller falls
     * through to the server message.
     */
    private fun serverFailed(err: IxvilinError, doing: String, nothing: String): String? =
        if (err.httpStatus >= 500)
            "The server failed while $doing (${err.httpStatus}). $nothing — try again."
        else null

    /**
     * This is the single path for the mappers above. Text is chosen in this order: the
     * exchange-code notice, then the lambda's text, then the error's message, then the fallback.
     */
    private fun message(
        e: Throwable,
        fallback: String,
        map: (IxvilinError) -> String?,
    ): String {
        // Errors that aren't IxvilinError show their own message. The fallback is used only when
        // that message is null.
        val err = e as? IxvilinError ?: return e.message ?: fallback
        // This check runs before map, so the code overrides any per-action mapping, including an
        // else branch that would have matched.
        if (err.code == "auth.exchange_required") return notRegistered
        return map(err) ?: err.message ?: fallback
    }

    // Shown when the server asks for the device registration exchange first.
    private const val notRegistered =
        "Signed in, but this device hasn't finished registering. Try again in a moment."
}
