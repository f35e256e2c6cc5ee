package com.ixvilin.app.squad

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.moderation.ModerationFlow
import com.ixvilin.app.moderation.ModerationHost
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.dto.Squad

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Squad tab. Loads the user's membership on first reveal, then shows either the main surface
 * (a [Scaffold] with the squad / no-squad content) or one of the pushed pages ([SquadPage]):
 * browse, squad detail, join requests or member detail. While a squad is present, one of the
 * stateful sheets ([SquadSheet]) can be shown on top.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SquadTab(
    store: SquadStore,
    moderation: ModerationStore,
    filterFromMap: String? = null,
    localRuns: List<LocalRun> = emptyList(),
    localDistanceSinceMark: Int? = null,
    selectedTabIndex: Int = 0,
    onClearFilter: (() -> Unit)? = null,
    onSquadChanged: (Squad?) -> Unit = {},
    cityId: String? = null,
    contestedCount: Int = 0,
    onStartRun: (() -> Unit)? = null,
) {
    val storeState = store.state.collectAsState()
    val state by storeState
    val colors = IxvilinTheme.colors
    val scope = rememberCoroutineScope()
    // The shared moderation flow used by the sheets and the host below.
    val flow = remember { ModerationFlow() }

    // Which Squad-tab surface is showing, and which id was drilled into; both survive
    // configuration changes.
    val pageState = rememberSaveable { mutableStateOf(SquadPage.Main) }
    var page by pageState
    val detailIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var detailId by detailIdState
    // The stateful sheet currently shown, if any.
    val sheetState = remember { mutableStateOf(SquadSheet.None) }
    var activeSheet by sheetState

    // This is read once per composition so the null checks below smart-cast, and every branch sees
    // the same squad.
    val squad = state.squad

    /** Reloads membership, the squad profile, the join-request inbox and own join requests, in order. */
    fun refreshAll(): Job = scope.launch {
        store.refreshMe()
        store.refreshSquad()
        store.refreshIncoming()
        store.refreshMyJoinRequests()
    }

    // First reveal: load membership unless it is already loaded, then the user's own join requests.
    LaunchedEffect(Unit) {
        // Membership loads only when it has never loaded or the last load failed, so coming back
        // to the tab does not reload it. Own join requests are refreshed on every first reveal
        // regardless.
        if (!state.hasLoaded || state.loadFailed) store.refreshMe()
        store.refreshMyJoinRequests()
    }
    // When the squad changes, refresh its profile and the join-request inbox; again once the user
    // is known to be its captain (a cached squad paints before the user loads).
    LaunchedEffect(squad?.id, state.isCaptain) {
        if (squad != null) {
            store.refreshSquad()
            store.refreshIncoming()
        }
    }
    // Report the current squad to the caller whenever its id changes.
    LaunchedEffect(squad?.id) {
        // This also fires once on first composition and again when the squad goes away, so the
        // caller receives null in both cases. Profile changes that keep the same id are not
        // reported.
        onSquadChanged(squad)
    }

    // System back pops a pushed page back to the main surface.
    if (page != SquadPage.Main) {
        // Registered only off the main surface, so a back press on Main goes to whatever handles
        // back outside this tab.
        BackHandler {
            detailId = null
            page = SquadPage.Main
        }
    }

    when (page) {
        SquadPage.Browse -> {
            // The browse screen searches within cityId; it has no slot for filterFromMap.
            SquadBrowseScreen(
                cityId = cityId,
                pendingFor = state::hasPendingRequest,
                store = moderation,
                search = store::searchSquads,
                onOpen = { candidate ->
                    detailId = candidate.id
                    page = SquadPage.Detail
                },
                onBack = {
                    detailId = null
                    page = SquadPage.Main
                },
            )
        }
        SquadPage.Detail -> {
            // A local copy lets the null check smart-cast the delegated state, and it pins the id
            // the lambdas below capture.
            val id = detailId
            if (id != null) {
                SquadDetailScreen(
                    squadId = id,
                    state = state,
                    moderation = moderation,
                    onRefresh = { store.refreshSquad(id) != null },
                    onRequestToJoin = { store.requestToJoin(id) },
                    onBack = {
                        detailId = null
                        page = SquadPage.Main
                    },
                )
            } else {
                // A detail push without an id has nothing to show — fall back.
                page = SquadPage.Main
            }
        }
        SquadPage.Requests -> {
            // The fallback wording covers reaching this page while no squad is loaded.
            SquadRequestsScreen(
                incoming = state.incoming,
                squadName = squad?.name ?: "your squad",
                moderation = moderation,
                onRefresh = { store.refreshIncoming() },
                onDecide = { request, accept -> store.decide(request, accept) },
                onInvite = { activeSheet = SquadSheet.Invite },
                onBack = {
                    detailId = null
                    page = SquadPage.Main
                },
            )
        }
        SquadPage.Member -> {
            // For this page detailId holds a member's user id, while for Detail it holds a squad
            // id; both share the same saved slot. If the roster is not loaded yet, no member is
            // found and the page falls back.
            val member = state.roster?.firstOrNull { it.userId == detailId }
            if (member != null && squad != null) {
                SquadMemberDetailScreen(
                    member = member,
                    squadName = squad.name,
                    isYou = member.userId == state.user?.id,
                    canRemove = state.isCaptain && member.userId != state.user?.id,
                    store = moderation,
                    // The page drops as soon as the roster loses the member; the removal still
                    // runs to its end (server call, then the squad refresh).
                    onRemove = { withContext(NonCancellable) { store.removeMember(member.userId) } },
                    onBack = {
                        detailId = null
                        page = SquadPage.Main
                    },
                )
            } else {
                // Covers a member who has been removed, a roster that has not loaded, or the squad
                // being gone. This state write during composition triggers a recomposition on the
                // main surface.
                page = SquadPage.Main
            }
        }
        SquadPage.Main -> {
            Scaffold(
                containerColor = colors.bgBase,
                topBar = {
                    if (squad != null) {
                        CenterAlignedTopAppBar(
                            title = { Text(squad.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            colors = TopAppBarDefaults.topAppBarColors(
                                containerColor = colors.bgBase,
                                titleContentColor = colors.textPrimary,
                            ),
                            actions = {
                                IconButton(
                                    onClick = { activeSheet = SquadSheet.Invite },
                                    modifier = Modifier.semantics {
                                        // The button carries the spoken label and the icon has
                                        // none, so the action is announced once.
                                        contentDescription = "Invite a buddy"
                                    },
                                ) {
                                    Icon(
                                        Icons.Outlined.GroupAdd,
                                        contentDescription = null,
                                        tint = colors.brand,
                                    )
                                }
                            },
                        )
                    }
                },
            ) { inner ->
                SquadTabContent(
                    scope = scope,
                    store = store,
                    cityId = cityId,
                    runs = localRuns,
                    flow = flow,
                    openId = detailIdState,
                    page = pageState,
                    squad = squad,
                    moderation = moderation,
                    blocksHeld = state.stats?.bastionCount ?: squad?.bastionCount,
                    contestedCount = contestedCount,
                    onStartRun = onStartRun,
                    storeState = storeState,
                    sheet = sheetState,
                )(inner)
            }
        }
    }

    // The stateful sheets mount only while a squad is present.
    if (squad != null) {
        // activeSheet uses plain remember, so an open sheet closes on a configuration change. It
        // is not reset when the squad becomes null, so that sheet shows again once a squad is
        // present.
        when (activeSheet) {
            SquadSheet.Invite -> InviteSquadSheet(
                squadName = squad.name,
                code = state.inviteCode,
                onFetch = { store.inviteLink() },
                onRevoke = { store.revokeInviteLink() },
                onDismiss = { activeSheet = SquadSheet.None },
            )
            // Crest and Rename hand their moderation checks to the shared flow, which the
            // ModerationHost at the bottom displays.
            SquadSheet.Crest -> CrestEditorSheet(
                squad = squad,
                isMutating = state.isMutating,
                flow = flow,
                onSave = { request -> store.updateCrest(request) },
                onDismiss = { activeSheet = SquadSheet.None },
            )
            SquadSheet.Rename -> RenameSquadSheet(
                currentName = squad.name,
                isMutating = state.isMutating,
                flow = flow,
                onSave = { name -> store.rename(name) },
                onDismiss = { activeSheet = SquadSheet.None },
            )
            SquadSheet.HandOver -> HandOverSquadSheet(
                candidates = state.roster?.filter { it.userId != state.user?.id } ?: emptyList(),
                onHandOver = { userId -> store.handOver(userId) },
                onDismiss = { activeSheet = SquadSheet.None },
            )
            SquadSheet.None -> Unit
        }
    }

    // The moderation host for the shared flow, present over every page.
    ModerationHost(
        flow = flow,
        store = moderation,
        uid = state.user?.id,
    )
}
