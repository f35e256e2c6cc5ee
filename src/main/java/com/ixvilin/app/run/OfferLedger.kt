package com.ixvilin.app.run

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Records which recap offers have already been settled, so the recap does not
 * keep asking the same question.
 */
class OfferLedger(private val context: Context) {

    /**
     * Whether the Health offer has already been answered.
     *
     * Kept separately from [PermissionOfferStatus], which cannot tell "never asked"
     * apart from "asked and refused".
     */
    suspend fun isHealthResolved(): Boolean = read(healthResolved) ?: false

    /**
     * Once this is true, decide never offers Health again.
     */
    suspend fun markHealthResolved() = context.offerStore.edit { it[healthResolved] = true }

    suspend fun hasSeenSquadOffer(): Boolean = read(squadSeen) ?: false

    suspend fun markSquadOfferSeen() = context.offerStore.edit { it[squadSeen] = true }

    /** Stores the time at which notifications were declined. */
    suspend fun markNotificationsDeclined(nowMs: Long = System.currentTimeMillis()) =
        context.offerStore.edit { it[notificationsDeclinedAt] = nowMs }

    /**
     * Whether notifications may be offered: never declined, or declined at least
     * [declineCooldownMs] ago.
     */
    suspend fun mayOfferNotifications(nowMs: Long = System.currentTimeMillis()): Boolean =
        shouldOfferNotifications(read(notificationsDeclinedAt), nowMs)

    /**
     * Takes one snapshot of the store. Null means the key was never written.
     */
    private suspend fun <T> read(key: Preferences.Key<T>): T? =
        context.offerStore.data.first()[key]

    companion object {
        /**
         * These names are what is stored on disk, so renaming one drops earlier answers.
         */
        val healthResolved = booleanPreferencesKey("offers.health.resolved")
        val squadSeen = booleanPreferencesKey("offers.squad.seen")
        val notificationsDeclinedAt = longPreferencesKey("notifications.primer.declinedAt")

        /** How long a notifications decline is respected: one week. */
        const val declineCooldownMs = 7L * 24L * 60L * 60L * 1_000L

        /**
         * Equality counts: declined at 0 and now 604_800_000 (one week) means the offer is made
         * again. A clock set back before the decline gives a negative gap, so no offer is made.
         */
        fun shouldOfferNotifications(declinedAtMs: Long?, nowMs: Long): Boolean = when (declinedAtMs) {
            null -> true
            else -> nowMs - declinedAtMs >= declineCooldownMs
        }
    }
}
