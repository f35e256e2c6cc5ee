package com.ixvilin.app.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.IxvilinError
import com.ixvilin.app.net.dto.UpdateMeRequest
import com.ixvilin.app.net.dto.User
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * State, validation and error mapping for nickname editing. Nickname
 * changes go through `updateMe` like any other profile field. Kept free of
 * Compose UI so the shape rule, the rate-limit message and error routing
 * can be tested on their own.
 */
class NicknameEditModel(
    private val api: IxvilinApi,
    private val onSaved: (User) -> Unit = {},
) {
    var isEditing: Boolean by mutableStateOf(false)
        private set
    var isSaving: Boolean by mutableStateOf(false)
        private set

    /** The text being typed; seeded from the current nickname by [begin]. */
    var draft: String by mutableStateOf("")

    var errorText: String? by mutableStateOf(null)
        private set

    /**
     * True when [errorText] is the filter-refusal copy
     * (`user.nickname_not_allowed`).
     */
    var errorIsFilterRefusal: Boolean by mutableStateOf(false)
        private set

    /**
     * Brief confirmation (cooldown note) after a successful save; cleared
     * when editing re-opens.
     */
    var savedNotice: String? by mutableStateOf(null)
        private set

    /**
     * Begin editing, starting from the current nickname. Clears any earlier
     * error and saved notice.
     */
    fun begin(current: String) {
        draft = current
        errorText = null
        errorIsFilterRefusal = false
        savedNotice = null
        isEditing = true
    }

    fun cancel() {
        isEditing = false
        // The draft and any saved notice are left as they are. begin() resets both.
        errorText = null
        errorIsFilterRefusal = false
    }

    /** The draft, trimmed — exactly what gets sent. */
    val trimmedDraft: String get() = draft.trim()

    /**
     * True only when the draft has a valid shape and no save is in flight,
     * so the UI can disable the save button.
     */
    val canSave: Boolean
        get() = isValidShape(draft) && !isSaving

    suspend fun save(current: String) {
        // canSave is false both for a bad shape and while a save is in flight, and either way no
        // request goes out. The shape message is shown only for a bad shape.
        if (isSaving) return
        if (!canSave) {
            errorText = shapeText
            errorIsFilterRefusal = false
            return
        }
        val trimmed = trimmedDraft
        // The comparison uses the trimmed draft, so "  ab " against a current "ab" sends nothing
        // and simply closes the editor.
        if (trimmed == current) {
            // No-op edit (Cancel would be equivalent) — nothing to send.
            isEditing = false
            return
        }
        // While this is true, canSave is false, so a second save() returns before reaching the
        // API. The finally block resets it after both success and failure.
        isSaving = true
        try {
            val user = api.updateMe(UpdateMeRequest(nickname = trimmed)).user
            // Editing state is settled before onSaved runs, so the callback sees a closed editor
            // with the cooldown notice set.
            isEditing = false
            errorText = null
            errorIsFilterRefusal = false
            savedNotice = savedTomorrowText
            onSaved(user)
        } catch (e: Exception) {
            val mapped = message(e)
            errorText = mapped.first
            errorIsFilterRefusal = mapped.second
        } finally {
            isSaving = false
        }
    }

    companion object {
        const val shapeText = "2–40 characters: letters, digits, _ . - only."
        const val takenText = "That name is taken."
        const val failedText = "Couldn't save the name. Check your connection and try again."
        const val exchangeRequiredText =
            "Signed in, but this device hasn't finished registering. Try again in a moment."
        const val savedTomorrowText = "You can change this again tomorrow."
        /** Button labels. */
        const val saveLabel = "Save"
        const val cancelLabel = "Cancel"

        /**
         * matches() needs the whole string to fit. "ab" passes, while "a", "a b" and a
         * 41-character name fail. The trailing '-' is literal.
         */
        private val allowed = Regex("[A-Za-z0-9_.-]{2,40}")

        // After trimming: 2–40 characters of letters, digits, `_`, `.` or `-`.
        fun isValidShape(candidate: String): Boolean =
            allowed.matches(candidate.trim())

        // Localized short time in the given zone; falls back to "tomorrow"
        // when the server gave no next-allowed time.
        fun rateLimitedText(
            nextAllowedAt: Instant?,
            zone: ZoneId = ZoneId.systemDefault(),
            locale: Locale = Locale.getDefault(),
        ): String = if (nextAllowedAt == null) {
            "You can change your name again tomorrow."
        } else {
            // For example, 13:05 UTC in a UTC+2 zone with US English formats as about "3:05 PM".
            val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(locale)
                .format(nextAllowedAt.atZone(zone))
            "You can change your name again at $time."
        }

        /** Maps thrown error to (message, isFilterRefusal). */
        fun message(error: Throwable): Pair<String, Boolean> {
            // Anything that is not a IxvilinError, such as a transport failure, gets the generic
            // connection message.
            val apiError = error as? IxvilinError ?: return failedText to false
            return when (apiError.code) {
                "auth.exchange_required" -> exchangeRequiredText to false
                "auth.invalid_nickname" -> shapeText to false
                "request.invalid" -> shapeText to false
                "user.nickname_taken" -> takenText to false
                "user.nickname_not_allowed" -> "That name isn't allowed. Try another." to true
                "user.nickname_rate_limited" -> {
                    // If typed is missing or another kind, nextAllowedAt is null and the text
                    // falls back to "tomorrow".
                    val typed = apiError.typed as? IxvilinError.NicknameRateLimited
                    rateLimitedText(typed?.nextAllowedAt) to false
                }
                else -> failedText to false
            }
        }
    }
}
