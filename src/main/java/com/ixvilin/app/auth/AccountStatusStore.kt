package com.ixvilin.app.auth

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.ixvilin.app.net.IxvilinError
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the suspension / new-account-notice state so it survives app restarts.
 * A persisted suspension stays until [clearSuspension] removes it.
 */
class AccountStatusStore(private val prefs: DataStore<Preferences>) {

    /**
     * Each field is null when its key is absent from storage.
     */
    data class Suspension(
        val reason: String?,
        val until: Instant?,
        val appealEmail: String?,
    )

    /** Current persisted suspension, or null when the account is not known-suspended. */
    val suspension: Flow<Suspension?> = prefs.data.map { p ->
        if (p[SUSPENDED] != true) null
        else Suspension(
            reason = p[REASON],
            until = p[UNTIL]?.let { Instant.ofEpochMilli(it) },
            appealEmail = p[APPEAL_EMAIL],
        )
    }

    /** Nickname for the new-account notice, or null once it has been dismissed. */
    val newAccountNickname: Flow<String?> = prefs.data.map { it[NEW_NICKNAME] }

    /** Records (or refreshes) a suspension from a [IxvilinError.Suspended]. */
    suspend fun noteSuspended(s: IxvilinError.Suspended) =
        prefs.edit {
            // The suspension flow reads the other fields only while this flag is true.
            it[SUSPENDED] = true
            val reason = s.reason
            // A null field is removed rather than skipped, so refreshing a suspension never keeps
            // a reason, end time or appeal address left over from an earlier one.
            if (reason != null) it[REASON] = reason else it.remove(REASON)
            val until = s.until
            if (until != null) it[UNTIL] = until.toEpochMilli() else it.remove(UNTIL)
            val appealEmail = s.appealEmail
            if (appealEmail != null) it[APPEAL_EMAIL] = appealEmail else it.remove(APPEAL_EMAIL)
        }

    /** Clears all persisted suspension fields. */
    suspend fun clearSuspension() = prefs.edit {
        it.remove(SUSPENDED)
        it.remove(REASON)
        it.remove(UNTIL)
        it.remove(APPEAL_EMAIL)
    }

    /** Persists the new-account notice so it is shown again after a restart until dismissed. */
    suspend fun noteNewAccount(nickname: String) =
        prefs.edit { it[NEW_NICKNAME] = nickname }

    /** Dismisses the new-account notice. */
    suspend fun displayNameChosen() = prefs.edit { it.remove(NEW_NICKNAME) }

    /** Wipes all persisted account-status fields. */
    suspend fun clear() {
        // These are two separate edits, so an observer may briefly see the suspension cleared
        // while the nickname is still present.
        clearSuspension()
        displayNameChosen()
    }

    private companion object {
        val SUSPENDED = booleanPreferencesKey("account.suspended")
        val REASON = stringPreferencesKey("account.suspended.reason")
        /**
         * Stored as epoch milliseconds, so anything finer is dropped: an Instant of 1.5 s is
         * stored as 1500.
         */
        val UNTIL = longPreferencesKey("account.suspended.until")
        val APPEAL_EMAIL = stringPreferencesKey("account.suspended.appeal_email")
        val NEW_NICKNAME = stringPreferencesKey("account.new.nickname")
    }
}
