package com.ixvilin.app.squad

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.IxvilinClient
import com.ixvilin.app.net.IxvilinError
import com.ixvilin.app.net.dto.CreateSquadRequest
import com.ixvilin.app.net.dto.CrestPatchRequest
import com.ixvilin.app.net.dto.DecisionRequest
import com.ixvilin.app.net.dto.JoinByCodeRequest
import com.ixvilin.app.net.dto.JoinRequestCreate
import com.ixvilin.app.net.dto.MeResponse
import com.ixvilin.app.net.dto.Squad
import com.ixvilin.app.net.dto.SquadDetailResponse
import com.ixvilin.app.net.dto.SquadJoinRequest
import com.ixvilin.app.net.dto.SquadMember
import com.ixvilin.app.net.dto.SquadStats
import com.ixvilin.app.net.dto.TransferCaptainRequest
import com.ixvilin.app.net.dto.UpdateSquadRequest
import com.ixvilin.app.net.dto.User
import java.net.SocketTimeoutException
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Owns the squad + the current user. An instance is bound to one `uid`: the
 * disk cache key and the per-squad maps belong to that user only.
 */
class SquadStore(
    private val api: IxvilinApi,
    val uid: String,
    internal val dataStore: DataStore<Preferences>
) {
    sealed interface LoadFailure {
        val detail: String

        data class AuthNotEstablished(override val detail: String) : LoadFailure

        data class Unreachable(override val detail: String) : LoadFailure
    }

    data class Member(
        val userId: String,
        val nickname: String,
        val isCaptain: Boolean,
        val joinedAt: Instant?
    ) {
        /**
         * For example, "  ana" gives "A", and a blank nickname gives "?".
         */
        val initial: String
            get() = nickname.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"

        /**
         * A member with a leftAt already left and is never shown. A missing
         * user object falls back to a neutral label.
         */
        companion object {
            fun from(dto: SquadMember): Member? {
                if (dto.leftAt != null) return null
                val id = dto.userId ?: dto.user?.id ?: return null
                val nick = dto.user?.nickname ?: "Runner"
                return Member(id, nick, dto.role == "captain", dto.joinedAt)
            }
        }
    }

    data class State(
        val user: User? = null,
        val squad: Squad? = null,
        val role: String? = null,
        val hasLoaded: Boolean = false,
        val loadFailure: LoadFailure? = null,
        val isMutating: Boolean = false,
        val inviteCode: String? = null,
        val incoming: List<SquadJoinRequest>? = null,
        val outgoing: List<SquadJoinRequest> = emptyList(),
        val sendingRequestFor: String? = null,
        val lastDeclinedSquadName: String? = null,
        val squadsById: Map<String, Squad> = emptyMap(),
        val rostersById: Map<String, List<Member>> = emptyMap(),
        val statsById: Map<String, SquadStats> = emptyMap()
    ) {
        /** True only once loaded without a squad and without a load failure. */
        val hasNoSquad: Boolean get() = hasLoaded && squad == null && loadFailure == null

        /**
         * True only when there is no squad, so a failed refresh over a cached squad is not
         * reported here.
         */
        val loadFailed: Boolean get() = hasLoaded && squad == null && loadFailure != null

        /**
         * Captaincy comes from squad.captainUserId, not from the role field.
         */
        val isCaptain: Boolean
            get() = squad != null && user != null && squad.captainUserId == user.id

        /**
         * Null until refreshSquad has loaded this squad's members.
         */
        val roster: List<Member>? get() = squad?.id?.let { rostersById[it] }
        val stats: SquadStats? get() = squad?.id?.let { statsById[it] }
        val pendingIncomingCount: Int get() = incoming?.size ?: 0

        fun hasPendingRequest(squadId: String) = outgoing.any { it.squadId == squadId }
    }

    /**
     * Re-establishes the session after an auth error; returning true makes
     * [refreshMe] retry /me once.
     */
    var exchange: (suspend () -> Boolean)? = null

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // Store-owned scope for the derived flows and the cache writes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Eagerly sharing on the store scope keeps these values current even when nothing collects
     * them.
     */
    val user: StateFlow<User?> = state.map { it.user }.stateIn(scope, SharingStarted.Eagerly, null)
    val squad: StateFlow<Squad?> = state.map { it.squad }.stateIn(scope, SharingStarted.Eagerly, null)
    val pendingIncomingCount: StateFlow<Int> =
        state.map { it.pendingIncomingCount }.stateIn(scope, SharingStarted.Eagerly, 0)

    // Per-user disk cache of the last known squad.
    internal val cacheKey = stringPreferencesKey("ixvilin.squad.cached.$uid")
    internal val squadJson = IxvilinClient.moshi.adapter(Squad::class.java)

    init {
        // Best-effort paint of the last-known squad for an instant first paint;
        // the live /me fetch still decides for real.
        scope.launch {
            dataStore.data.first()[cacheKey]?.let { json ->
                val cached = try {
                    squadJson.fromJson(json)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the catch-all so a cancelled scope still
                    // stops. The same pattern is used wherever Exception is caught below.
                    throw e
                } catch (e: Exception) {
                    null
                }
                // The cached squad is applied only while nothing has loaded and no squad is set,
                // so a slow disk read never overwrites a /me answer that landed first.
                cached?.let { c ->
                    _state.update { if (it.hasLoaded || it.squad != null) it else it.copy(squad = c) }
                }
            }
        }
    }

    // MARK: - Load

    /**
     * Bootstrap squad state from `/me`, bounded by [PATIENCE_MS]. On an auth
     * error it runs [exchange] and, if that succeeds, retries /me once.
     */
    suspend fun refreshMe() {
        var result = fetchMe()
        val error = result.exceptionOrNull() as? IxvilinError
        // A non-IxvilinError has a null code, and null is not in AUTH_CODES. A missing exchange
        // means there is no retry.
        if (error?.code in AUTH_CODES) {
            if (exchange?.invoke() == true) result = fetchMe()
        }

        // On failure the previous user and squad stay, so loadFailed stays false while a cached
        // squad is shown.
        result.onSuccess(::apply)
        result.exceptionOrNull()?.let { e ->
            _state.update { it.copy(loadFailure = classify(e)) }
        }
        // hasLoaded is set only after the success or failure is recorded, so hasNoSquad and
        // loadFailed never see a half-written result.
        _state.update { it.copy(hasLoaded = true) }
    }

    /**
     * Bounded by [PATIENCE_MS]; a timeout becomes a failure. A cancelled load
     * is rethrown, neither data nor a failure.
     */
    private suspend fun fetchMe(): Result<MeResponse> = try {
        // A timeout yields null, which becomes a SocketTimeoutException so classify reports it as
        // Unreachable. For example, 8000 / 1000 gives "8 s".
        val me = withTimeoutOrNull(PATIENCE_MS) { api.me() }
            ?: throw SocketTimeoutException("/me took longer than ${PATIENCE_MS / 1000} s")
        Result.success(me)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun classify(e: Throwable): LoadFailure {
        val message = e.message ?: e::class.simpleName ?: ""
        val code = (e as? IxvilinError)?.code
        return if (code in AUTH_CODES) LoadFailure.AuthNotEstablished(message) else LoadFailure.Unreachable(message)
    }

    private fun apply(me: MeResponse) = _state.update {
        it.copy(
            user = me.user,
            role = me.membership?.role,
            loadFailure = null
        )
    }.also { adopt(me.squad) }

    private fun adopt(sq: Squad?) {
        _state.update { prev ->
            val same = sq?.id == prev.squad?.id
            prev.copy(
                squad = sq,
                squadsById = sq?.let { prev.squadsById + (it.id to it) } ?: prev.squadsById,
                inviteCode = if (same) prev.inviteCode else null,
                incoming = if (same) prev.incoming else null,
                outgoing = prev.outgoing.filterNot { req -> req.squadId == sq?.id }
            )
        }
        // The cache write is launched on the store scope and not awaited. A null squad removes the
        // key.
        scope.launch {
            dataStore.edit {
                if (sq != null) it[cacheKey] = squadJson.toJson(sq) else it.remove(cacheKey)
            }
        }
    }

    /** `GET /squads/{id}` — the full roster for a peeked or owned squad. */
    suspend fun refreshSquad(id: String? = _state.value.squad?.id): SquadDetailResponse? {
        val sid = id ?: return null
        val detail = try {
            api.squad(sid)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        // Members who left or have no id are dropped before sorting.
        val roster = detail.members.mapNotNull(Member::from).sortedWith(rosterOrder)
        _state.update {
            it.copy(
                squad = if (it.squad?.id == sid) detail.squad else it.squad,
                squadsById = it.squadsById + (sid to detail.squad),
                rostersById = it.rostersById + (sid to roster),
                statsById = detail.stats?.let { s -> it.statsById + (sid to s) } ?: it.statsById
            )
        }
        // The disk cache is rewritten only when the fetched squad is still the current one, so
        // peeking another squad never replaces this user's cached squad.
        if (_state.value.squad?.id == sid) {
            scope.launch { dataStore.edit { it[cacheKey] = squadJson.toJson(detail.squad) } }
        }
        return detail
    }

    // MARK: - Discovery

    /** Searches squads, optionally within one city, and remembers them by id. */
    suspend fun searchSquads(cityId: String?, query: String?): List<Squad> {
        // A blank or whitespace-only query is sent as null.
        val trimmedQuery = query?.trim()?.takeIf { it.isNotEmpty() }
        val page = api.squads(cityId, trimmedQuery, null)
        _state.update { it.copy(squadsById = it.squadsById + page.items.associateBy(Squad::id)) }
        return page.items
    }

    // MARK: - Mutations

    suspend fun createSquad(name: String, cityId: String? = null) = mutate {
        adopt(api.createSquad(CreateSquadRequest(name, cityId)).squad)
        // A squad from a mutation response counts as a finished load and clears any earlier
        // failure.
        _state.update { it.copy(hasLoaded = true, loadFailure = null) }  // a mutation response settles "no squad → squad"
    }

    suspend fun joinByCode(code: String) = mutate {
        adopt(api.joinByCode(JoinByCodeRequest(code)).squad)
        _state.update { it.copy(hasLoaded = true, loadFailure = null) }
    }

    suspend fun rename(name: String) = mutate {
        adopt(api.updateSquad(squadId(), UpdateSquadRequest(name)).squad)
    }

    /** Persist the crest in one write. */
    suspend fun updateCrest(patch: CrestPatchRequest) = mutate {
        adopt(api.updateCrest(squadId(), patch).squad)
    }

    suspend fun leave() = mutate {
        api.leaveSquad(squadId())
        // refreshMe runs inside mutate, so isMutating stays true until /me has reloaded.
        refreshMe()
    }

    /** Captain's hand-over on leave: transfer (succession) then leave. */
    suspend fun handOver(successorId: String) = mutate {
        // If the transfer throws, the leave call never runs.
        api.transferCaptain(squadId(), TransferCaptainRequest(successorId))
        api.leaveSquad(squadId())
        refreshMe()
    }

    /** Remove a member with optimistic roster removal + rollback on failure. */
    suspend fun removeMember(userId: String) {
        // With no squad this throws before the roster is touched.
        val sid = squadId()
        // The snapshot may be null if the roster was never loaded. Restoring null then removes the
        // key again.
        val snapshot = _state.value.rostersById[sid]
        setRoster(sid, snapshot?.filterNot { it.userId == userId })
        try {
            api.removeMember(sid, userId)
        } catch (e: IxvilinError) {
            // member_not_found means the member is already gone, so the optimistic removal stays.
            if (e.code != "squad.member_not_found") {
                setRoster(sid, snapshot)
                throw e
            }
        } catch (e: Exception) {
            setRoster(sid, snapshot)
            throw e
        }
        refreshSquad(sid)
    }

    // MARK: - Invite link

    suspend fun inviteLink(): String {
        val code = api.createInviteLink(squadId()).inviteLink.code
        _state.update { it.copy(inviteCode = code) }
        return code
    }

    /** Revoke the squad's shareable invite code. */
    suspend fun revokeInviteLink() {
        api.revokeInviteLink(squadId())
        _state.update { it.copy(inviteCode = null) }
    }

    // MARK: - Inbound join requests (a runner asks to join a squad)

    /**
     * Ask a squad to let you in. A server duplicate-pending is treated as
     * success + refresh.
     */
    suspend fun requestToJoin(squadId: String) {
        _state.update { it.copy(sendingRequestFor = squadId) }
        try {
            val req = api.requestToJoin(squadId, JoinRequestCreate()).request
            // The new request goes first and replaces any older one for the same squad.
            _state.update { it.copy(outgoing = listOf(req) + it.outgoing.filterNot { o -> o.squadId == squadId }) }
        } catch (e: IxvilinError) {
            // A duplicate pending request already exists on the server, so the refresh loads that
            // row instead of failing.
            if (e.code == "request.duplicate_pending") refreshMyJoinRequests() else throw e
        } finally {
            // Runs on every exit, so the sending marker never sticks after an error.
            _state.update { it.copy(sendingRequestFor = null) }
        }
    }

    /** The runner's own requests; a newly declined one sets [State.lastDeclinedSquadName]. */
    suspend fun refreshMyJoinRequests() {
        val rows = try {
            api.myJoinRequests().items
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        // Takes the first row per squad, so rows are treated as ordered newest first.
        val newest = rows.groupBy { it.squadId }.mapValues { it.value.first() }
        val prevOutgoing = _state.value.outgoing.map { it.squadId }.toSet()
        // Only squads that were pending locally before this refresh count as newly declined, so
        // older declines are not reported again. Only the first match is taken.
        val newlyDeclined = newest.values.firstOrNull { it.status == "declined" && it.squadId in prevOutgoing }
        _state.update { prev ->
            prev.copy(
                outgoing = newest.values.filter { it.status == "pending" },
                lastDeclinedSquadName = newlyDeclined?.let {
                    // If the request row has no squad name, the name is looked up in squadsById.
                    // If neither has one, the previous lastDeclinedSquadName stays.
                    it.squad?.name ?: prev.squadsById[it.squadId]?.name
                } ?: prev.lastDeclinedSquadName,
                squadsById = prev.squadsById + newest.values.mapNotNull { it.squad }.associateBy(Squad::id)
            )
        }
        // homeless runner waiting on an approval: a refresh settles it.
        if (_state.value.squad == null &&
            newest.values.any { it.status == "accepted" && it.squadId in prevOutgoing }
        ) {
            refreshMe()
        }
    }

    /**
     * Clearing the name lets a decline notice show once.
     */
    fun consumeDecline() = _state.update { it.copy(lastDeclinedSquadName = null) }

    // MARK: - Captain sees / decides incoming requests

    suspend fun refreshIncoming() {
        val current = _state.value
        if (!current.isCaptain) {
            // A non-captain gets null rather than an empty list. pendingIncomingCount reads both
            // as 0.
            _state.update { it.copy(incoming = null) }
            return
        }
        val pending = try {
            // isCaptain is true only when squad is non-null.
            api.joinRequests(current.squad!!.id).items
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }.filter { it.status == "pending" }
        _state.update { it.copy(incoming = pending) }
    }

    /**
     * Accept/decline an incoming request. The row is removed afterwards; an
     * accept then reloads the roster. An already-decided or missing request is
     * a benign "decided" no-op (row still removed).
     */
    suspend fun decide(requestId: String, accept: Boolean) {
        val sid = squadId()
        try {
            api.decideJoinRequest(
                sid,
                requestId,
                if (accept) DecisionRequest.ACCEPT else DecisionRequest.DECLINE
            )
        } catch (e: IxvilinError) {
            if (e.code != "request.already_decided" && e.code != "request.not_found") throw e
        }
        // The row is removed by id even when the decision was already made elsewhere.
        _state.update { prev -> prev.copy(incoming = prev.incoming?.filterNot { it.id == requestId }) }
        if (accept) refreshSquad(sid)
    }

    /** Reset the state and drop the cached squad. */
    fun clear() {
        // The state resets at once, while the cache removal is asynchronous.
        _state.value = State()
        scope.launch { dataStore.edit { it.remove(cacheKey) } }
    }

    // MARK: - Plumbing

    private fun squadId(): String =
        _state.value.squad?.id
            ?: throw IxvilinError(403, "squad.permission_denied", "Not in a squad")

    private suspend fun <T> mutate(block: suspend () -> T): T {
        // This is a plain flag, not a counter, so a nested mutate would clear it early.
        _state.update { it.copy(isMutating = true) }
        try {
            return block()
        } finally {
            _state.update { it.copy(isMutating = false) }
        }
    }

    private fun setRoster(id: String, roster: List<Member>?) =
        _state.update {
            // A null roster removes the key instead of storing an empty list.
            it.copy(rostersById = roster?.let { r -> it.rostersById + (id to r) } ?: (it.rostersById - id))
        }

    companion object {
        /** Ceiling only: a fast /me answer never waits for this. */
        const val PATIENCE_MS = 8_000L

        /**
         * Errors with these codes are classified as AuthNotEstablished and trigger exchange in
         * refreshMe.
         */
        private val AUTH_CODES = setOf("auth.exchange_required", "auth.invalid_token")

        /** Captain first, then oldest joinedAt (missing last), then A–Z nickname. */
        val rosterOrder: Comparator<Member> =
            compareByDescending<Member> { it.isCaptain }
                .thenBy(nullsLast(naturalOrder())) { it.joinedAt }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.nickname }
    }
}
