package com.ixvilin.app.moderation

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import com.squareup.moshi.Types
import com.ixvilin.app.designsystem.ReportReason
import com.ixvilin.app.designsystem.ReportTarget
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.IxvilinClient
import com.ixvilin.app.net.IxvilinError
import com.ixvilin.app.net.dto.BlockedUser
import com.ixvilin.app.net.dto.CreateReportRequest

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * User-generated-content moderation.
 *
 * Keeps the per-user block list and the list of things the user has reported. Both are
 * persisted per user in the [DataStore] so the reported state and its date survive a
 * relaunch. Blocks are refreshed from the server since they carry the blocked user's
 * nickname + date.
 */
class ModerationStore(
    private val api: IxvilinApi,
    uid: String,
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * Keys carry the uid so different accounts on one device never share lists.
     */
    private val reportedKey = stringPreferencesKey("ixvilin.moderation.reported.$uid")
    private val blockedKey = stringPreferencesKey("ixvilin.moderation.blocked.$uid")

    private val reportedJson =
        IxvilinClient.moshi.adapter<Map<String, Instant>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Instant::class.java),
        )
    private val blockedJson =
        IxvilinClient.moshi.adapter<List<BlockedUser>>(
            Types.newParameterizedType(List::class.java, BlockedUser::class.java),
        )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _reported = MutableStateFlow<Map<String, Instant>>(emptyMap()) // "type:id" -> when reported
    val reported: StateFlow<Map<String, Instant>> = _reported.asStateFlow()

    private val _blocked = MutableStateFlow<List<BlockedUser>>(emptyList())
    val blocked: StateFlow<List<BlockedUser>> = _blocked.asStateFlow()

    private val _blocksRefreshAttempted = MutableStateFlow(false)
    val blocksRefreshAttempted: StateFlow<Boolean> = _blocksRefreshAttempted.asStateFlow()

    init {
        scope.launch {
            val prefs = dataStore.data.first()
            prefs[reportedKey]?.let { raw ->
                val parsed =
                    try {
                        reportedJson.fromJson(raw)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                parsed?.let { _reported.value = it }
            }
            prefs[blockedKey]?.let { raw ->
                val parsed =
                    try {
                        blockedJson.fromJson(raw)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                parsed?.let { _blocked.value = it }
            }
        }
    }

    /** Runs [block] in the store's scope. */
    fun launch(block: suspend () -> Unit): Job = scope.launch { block() }

    /** The local date the user reported [target] on, or null. */
    fun reportedAt(target: ReportTarget): LocalDate? =
        reported.value[target.key]?.atZone(ZoneId.systemDefault())?.toLocalDate()

    fun isBlocked(userId: String): Boolean = blocked.value.any { it.userId == userId }

    /**
     * Report a [ReportTarget]. Throws on failure, except when the server answers that the
     * target was already reported. [includesCrest] is sent only where the crest checkbox applies.
     */
    suspend fun report(
        target: ReportTarget,
        reason: ReportReason,
        note: String,
        includesCrest: Boolean,
    ) {
        send(
            type = target.wireType,
            id = target.wireId,
            reason = reason.wire,
            note = note,
            includesCrest = if (target.offersCrestCheckbox) includesCrest else null,
        )
    }

    /** Block a user: server-side block, then add them to the top of the local list at once. */
    suspend fun block(userId: String, nickname: String) {
        // If the server call throws, the local list and the disk copy stay untouched. The same
        // applies to unblock.
        api.blockUser(userId)
        // Any existing entry for this user is removed first, so re-blocking moves them to the top
        // instead of duplicating.
        _blocked.update { listOf(BlockedUser(userId, nickname, Instant.now())) + it.filterNot { b -> b.userId == userId } }
        save()
    }

    /** Unblock a user: server-side unblock, then drop them from the local list. */
    suspend fun unblock(userId: String) {
        api.unblockUser(userId)
        _blocked.update { it.filterNot { b -> b.userId == userId } }
        save()
    }

    /**
     * Asks for a new verdict: sent as a `user` report on the user's own id with reason `other`,
     * with the [appealNote] line as the note.
     */
    suspend fun appeal(ownUserId: String, field: String, value: String, note: String) {
        send(
            type = "user",
            id = ownUserId,
            reason = "other",
            note = appealNote(field, value, note),
            includesCrest = null,
        )
    }

    private suspend fun send(type: String, id: String, reason: String, note: String, includesCrest: Boolean?) {
        val request =
            CreateReportRequest(
                type,
                id,
                reason,
                note.trim().ifEmpty { null },
                includesCrest,
            )
        try {
            api.createReport(request)
        } catch (e: IxvilinError) {
            // Server-side dedup — already reported ⇒ fine, no rethrow.
            if (e.code != "report.duplicate") throw e
        }
        // Stored under "type:id", and reportedAt reads this map by target.key, so the two formats
        // must agree. A re-report overwrites the earlier date.
        _reported.update { it + ("$type:$id" to Instant.now()) }
        save()
    }

    /** Load the block list from the server. Failures keep the current list. */
    suspend fun refreshBlocks() {
        try {
            // Entries without a blockedAt sort as the epoch, so they end up last.
            api.blockedUsers().blocks.sortedByDescending { it.blockedAt ?: Instant.EPOCH }
                .let { _blocked.value = it }
            save()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // keep whatever was persisted
        } finally {
            // Runs on success, failure and cancellation alike, so observers can stop waiting even
            // when the list stayed as persisted.
            _blocksRefreshAttempted.value = true
        }
    }

    /** Session ended — drop all in-memory state. The disk copy is left as is. */
    fun clear() {
        // The per-instance load in init does not run again, so this store stays empty until new
        // data arrives.
        _reported.value = emptyMap()
        _blocked.value = emptyList()
        _blocksRefreshAttempted.value = false
    }

    /**
     * Not awaited. Callers return before the disk write, which writes whatever both flows hold
     * when the edit runs, not when save was called.
     */
    private fun save() = scope.launch {
        dataStore.edit { prefs ->
            prefs[reportedKey] = reportedJson.toJson(_reported.value)
            prefs[blockedKey] = blockedJson.toJson(_blocked.value)
        }
    }

    companion object {
        /** True when the server rejected a report for the rate limit (HTTP 429 or `report.rate_limited`). */
        fun Throwable.isReportRateLimited(): Boolean =
            (this as? IxvilinError)?.let { it.httpStatus == 429 || it.code == "report.rate_limited" } ?: false

        /** Canonical appeal note body: `"Appeal — refused <field>: "<value>". <note>"`. */
        fun appealNote(field: String, value: String, note: String): String =
            """Appeal — refused $field: "$value". $note"""
    }
}
