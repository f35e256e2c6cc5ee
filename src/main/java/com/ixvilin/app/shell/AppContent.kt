package com.ixvilin.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.MainActivity
import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.designsystem.BannerItem
import com.ixvilin.app.designsystem.IxvilinBannerHost
import com.ixvilin.app.map.CityLocator
import com.ixvilin.app.map.ContestedAlerts
import com.ixvilin.app.map.MapStore
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.dto.MeResponse
import com.ixvilin.app.profile.DisplayNameSetupSheet
import com.ixvilin.app.profile.ProfileTab
import com.ixvilin.app.run.ResumableRunStore
import com.ixvilin.app.run.RunTrackingService
import com.ixvilin.app.runs.RunsTab
import com.ixvilin.app.squad.SquadStore
import com.ixvilin.app.squad.SquadTab
import kotlinx.coroutines.launch

/**
 * The activity's content: builds the four tabs from the activity's state and hands them to
 * [RootScreen]. [me] is filled once boot resolves the backend identity and follows the tabs'
 * changes to the user and squad.
 */
@Composable
fun AppContent(
    activity: MainActivity,
    mySquadId: String?,
    uid: String?,
    store: SquadStore?,
    moderation: ModerationStore?,
    me: MutableState<MeResponse?>,
    localRuns: List<LocalRun>,
    mapState: MapStore.State,
    pendingInbox: Int,
    mapTab: @Composable () -> Unit,
) {
    val graph = (activity.application as IxvilinApplication).graph
    val scope = rememberCoroutineScope()
    // The identity belongs to the signed-in user; signing out drops it.
    LaunchedEffect(uid) { if (uid == null) me.value = null }

    val tabs = ShellTabs(
        map = mapTab,
        squad = {
            // The stores exist only while signed in.
            if (store != null && moderation != null) {
                SquadTab(
                    store,
                    moderation,
                    localRuns = localRuns,
                    onSquadChanged = { squad -> me.value = me.value?.copy(squad = squad) },
                    // The city the map shows, and how many of the squad's blocks it shows contested.
                    cityId = mapState.camera?.let { camera -> mapState.cities?.let { CityLocator.city(camera.center, it) } }?.id,
                    contestedCount = ContestedAlerts.count(mapState.ownership, mySquadId, System.currentTimeMillis()),
                    onStartRun = { graph.tabs.requestRunCover() },
                )
            } else {
                PlaceholderScreen(Tab.Squad.title)
            }
        },
        runs = {
            RunsTab(graph, isActive = mySquadId != null, onContinueRun = {
                scope.launch {
                    // The offered run (near where the runner stopped) is reopened under its own id,
                    // then the run flow covers the map.
                    val resumable = ResumableRunStore(graph.runs) { uid }
                    val runnerAt = graph.location.lastKnownPosition()?.coordinate
                    resumable.resumableRun()?.takeIf { it.isOffered(System.currentTimeMillis(), runnerAt) }?.let { if (graph.run.continueRun(it, resumable)) RunTrackingService.start(activity) }
                    graph.tabs.requestRunCover()
                }
            })
        },
        profile = {
            ProfileTab(graph, me.value, moderation, onUserChanged = { user -> me.value = me.value?.copy(user = user) })
        },
    )

    RootScreen(
        graph,
        tabs,
        squadBadge = pendingInbox,
        squad = me.value?.squad,
        content = {
            // A run recovered after its process died is announced over the tabs.
            val recovered by graph.recovered.collectAsState()
            IxvilinBannerHost(recovered?.let { BannerItem("Run saved.", it.message) }, onDismiss = { graph.recovered.value = null })
        },
        nicknameContent = { onDone ->
            // The exchange's user carries the nickname the new account was given.
            DisplayNameSetupSheet(
                suggested = graph.exchange.user?.nickname ?: me.value?.user?.nickname.orEmpty(),
                api = graph.api,
                onSaved = { user -> me.value = me.value?.copy(user = user) },
                onDone = onDone,
            )
        },
        onBooted = { me.value = it },
        // The sheet joins through the API directly, so the squad store reloads the membership.
        onInviteJoined = { store?.refreshMe() },
    )
}
