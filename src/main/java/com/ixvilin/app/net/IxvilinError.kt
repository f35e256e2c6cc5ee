package com.ixvilin.app.net

import com.ixvilin.app.net.dto.CrestSuggestion
import java.io.IOException
import java.time.Instant
import java.time.OffsetDateTime

/**
 * An API error. [typed] projects the structured [details] for the codes a client acts on; any other code leaves
 * [typed] null and falls back to the raw [code] string.
 */
class IxvilinError(
    val httpStatus: Int,
    /** The error code; branch on the code, never on the message. */
    val code: String?,
    /** The message; falls back to [code], then to `HTTP <status>`. */
    message: String?,
    /** Raw `error.details`. Prefer the projected [typed]; reach for this only for a code [typed] does not cover. */
    val details: Map<String, Any?> = emptyMap(),
    /** Seconds from a `Retry-After` header, if present; null otherwise. */
    val retryAfterSeconds: Long? = null,
) : IOException(message ?: code ?: "HTTP $httpStatus") {
    /**
     * A handled code projected from the [details] map. null means the code is not in the projectable set.
     */
    val typed: Details? = typedFrom(code)

    /** The structured details a handled code carries — see [typed]. */
    sealed interface Details

    /** `squad.tag_taken` / `squad.tag_not_allowed` — the tag can't be used; [suggestion] hints an alternative. */
    data class TagTaken(val suggestion: String?) : Details

    /**
     * `user.nickname_rate_limited` — a rename was refused.
     *
     * Carries the unlock as a typed [Instant] parsed from `details.next_allowed_at`; null if the key is missing or
     * malformed.
     */
    data class NicknameRateLimited(val nextAllowedAt: Instant?) : Details

    /** `squad.crest_taken` — the requested crest is held; [suggestion] is an alternative combination, if given. */
    data class CrestTaken(val suggestion: CrestSuggestion?) : Details

    /** `squad.crest_frozen` — [frozenFields] lists the crest fields that can no longer be changed. */
    data class CrestFrozen(val frozenFields: List<String>) : Details

    /** `validation.in_progress` — [retryAfterSeconds] is the `Retry-After` value, if present. */
    data class ValidationInProgress(val retryAfterSeconds: Long?) : Details

    /** `run.revision_rejected` — the revised run was rejected; the fields describe what was kept and dropped. */
    data class RevisionRejected(
        val physicsCheck: String?,
        val keptPointCount: Int?,
        val keptEndedAt: Instant?,
        val droppedPointCount: Int?,
        val droppedDistanceM: Double?,
    ) : Details

    /** `auth.suspended` — account access is denied. */
    data class Suspended(val reason: String?, val until: Instant?, val appealEmail: String?) : Details

    /** `run.duplicate_client_id` — [runId] is the existing server row, or empty if not given. */
    data class DuplicateRun(val runId: String) : Details

    /**
     * `request.invalid`: [field] and [max] are read from `details.field` and `details.max`, each
     * null if the key is missing or has the wrong type. [max] takes any JSON number narrowed to
     * Int, so 12.9 becomes 12.
     */
    data class InvalidRequest(val field: String?, val max: Int?) : Details

    /** Project the handled [code] out of the structured [details]. */
    private fun typedFrom(code: String?): Details? =
        when (code) {
            // Runs from the [typed] initializer, so it reads [details] and [retryAfterSeconds],
            // which are constructor properties and already set by then. A missing code projects
            // nothing, just like an unknown one.
            null -> null
            "squad.tag_taken", "squad.tag_not_allowed" -> TagTaken(str("suggestion"))
            "user.nickname_rate_limited" -> NicknameRateLimited(instant("next_allowed_at"))
            "request.invalid" -> InvalidRequest(str("field"), int_("max"))
            // Non-string entries are skipped.
            "squad.crest_frozen" -> CrestFrozen(
                (details["frozen_fields"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            )
            "run.revision_rejected" -> RevisionRejected(
                physicsCheck = str("physics_check"),
                keptPointCount = int_("kept_point_count"),
                keptEndedAt = instant("kept_ended_at"),
                droppedPointCount = int_("dropped_point_count"),
                droppedDistanceM = (details["dropped_distance_m"] as? Number)?.toDouble(),
            )
            "validation.in_progress" -> ValidationInProgress(retryAfterSeconds)
            "auth.suspended" -> Suspended(
                reason = str("reason"),
                until = instant("until"),
                appealEmail = str("appeal_email"),
            )
            "squad.crest_taken" -> CrestTaken(
                (details["suggestion"] as? Map<*, *>)?.let {
                    // A `suggestion` that is not a map gives CrestTaken(null). A map that is
                    // present but empty or ill-typed still yields a CrestSuggestion, with every
                    // field null, so a non-null suggestion does not promise any field. Each entry
                    // is kept only if it is a String.
                    CrestSuggestion(
                        shape = it["shape"] as? String,
                        division = it["division"] as? String,
                        field = it["field"] as? String,
                        charge = it["charge"] as? String,
                        emblem = it["emblem"] as? String,
                    )
                },
            )
            "run.duplicate_client_id" -> DuplicateRun(str("run_id").orEmpty())
            else -> null
        }

    /** A `details` string, or null. [typedFrom] only. */
    private fun str(key: String): String? = details[key] as? String

    /** A `details` number narrowed to Int, or null. [typedFrom] only. */
    private fun int_(key: String): Int? = (details[key] as? Number)?.toInt()

    /** A `details` ISO-8601 timestamp read as a typed [Instant], or null if absent or malformed. [typedFrom] only. */
    private fun instant(key: String): Instant? =
        str(key)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
}
