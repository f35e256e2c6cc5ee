/*
 * Renders the Profile tab as a three-page stack switched by a saveable page state. It gathers run
 * stats, appearance, blocked users and the alerts toggle from the graph and the optional
 * moderation store, then passes them as values and callbacks into ProfileScreen, SettingsPage or
 * BlockedRunnersScreen. Settings and Blocked each install a BackHandler that steps one page down,
 * while Profile installs none, so back presses there fall through to outer handlers. Appearance
 * changes, sign-out and deletion run in the composition's coroutine scope.
 */
package com.ixvilin.app.profile

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.ixvilin.app.designsystem.Appearance
import com.ixvilin.app.health.IxvilinHealth
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.dto.BlockedUser
import com.ixvilin.app.net.dto.MeResponse
import com.ixvilin.app.net.dto.User
import com.ixvilin.app.run.PermissionOfferStatus
import com.ixvilin.app.shell.AppGraph
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The Profile tab root. Holds the internal Profile ⇄ Settings ⇄ Blocked stack
 * and collects the data its pages need. Profile/squad state is hoisted by the
 * caller and passed in.
 */
@Composable
fun ProfileTab(
  graph: AppGraph,
  me: MeResponse?,
  moderation: ModerationStore?,
  jwtTok: String? = null,
  onUserChanged: (User) -> Unit,
) {
  val scope = rememberCoroutineScope()
  // rememberSaveable keeps the current page across configuration changes, so rotating while on
  // Settings stays on Settings.
  val page = rememberSaveable { mutableStateOf(ProfilePage.Profile) }

  val uid = graph.auth.uid
  // Keyed on uid so a different account builds a new history flow instead of showing the previous
  // account's totals; AllTimeStats.empty shows until the first emission.
  val timeStats by remember(uid) {
    graph.runs.history(uid).map { it.allTimeStats() }
  }.collectAsState(initial = AllTimeStats.empty)
  val appearance: Appearance by graph.appearance.appearance.collectAsState(initial = Appearance.System)
  // With no moderation store, a remembered flow of an empty list is collected, so blockedCount is
  // 0; remember stops a new flow being made on each recomposition.
  val blocked by (moderation?.blocked ?: remember { flowOf(emptyList<BlockedUser>()) })
    .collectAsState(initial = emptyList())
  val (alertsOn, setAlerts) = rememberAlertsToggle()

  // Heart-rate connection state from the health status; re-read whenever the
  // page changes. Unavailable maps to null.
  val context = LocalContext.current
  val heartRateOn = remember { mutableStateOf<Boolean?>(null) }
  LaunchedEffect(page.value) {
    heartRateOn.value =
      when (graph.health.status()) {
        PermissionOfferStatus.Authorized -> true
        PermissionOfferStatus.Unavailable -> null
        else -> false
      }
  }

  when (page.value) {
    ProfilePage.Profile -> {
      val onSettings = remember(page) { { page.value = ProfilePage.Settings } }
      ProfileScreen(
        user = me?.user,
        squad = me?.squad,
        role = me?.membership?.role,
        stats = timeStats,
        api = graph.api,
        onNicknameSaved = onUserChanged,
        onOpenSettings = onSettings,
      )
    }
    ProfilePage.Settings -> {
      val onProfile = remember(page) { { page.value = ProfilePage.Profile } }
      BackHandler(onBack = onProfile)
      val email = graph.auth.email
      SettingsPage(
        user = me?.user,
        email = email,
        squad = me?.squad,
        role = me?.membership?.role,
        api = graph.api,
        heartRateConnected = heartRateOn.value,
        onOpenHeartRate = remember(context) {
          {
            // runCatching swallows a failure to start the health settings activity, and the
            // trailing Unit makes the lambda return Unit instead of a Result.
            runCatching { context.startActivity(IxvilinHealth.settingsIntent()) }
            Unit
          }
        },
        alertsOn = alertsOn,
        onSetAlerts = setAlerts,
        appearance = appearance,
        onAppearance = remember(scope, graph) { { a -> scope.launch { graph.appearance.set(a) } } },
        blockedCount = blocked.size,
        onBlockedRunners = remember(page) { { page.value = ProfilePage.Blocked } },
        onUserChanged = onUserChanged,
        onSignOut = remember(scope, graph) { { scope.launch { graph.signOut() } } },
        // Purge the local run cache for this account, then sign out.
        onDeleteAccount = remember(scope, uid, graph) {
          {
            scope.launch {
              // Both steps run in sequence in one coroutine, so sign-out starts only after the
              // purge finishes; with a null uid the purge is skipped and sign-out still runs.
              if (uid != null) graph.runs.purgeOwner(uid)
              graph.signOut()
            }
          }
        },
        onBack = onProfile,
      )
    }
    ProfilePage.Blocked -> {
      val onBack = remember(page) { { page.value = ProfilePage.Settings } }
      BackHandler(onBack = onBack)
      val store = moderation
      // Without a store, the page is reset to Settings during composition, and the next
      // recomposition shows Settings instead of an empty page.
      if (store != null) BlockedRunnersScreen(store, onBack) else page.value = ProfilePage.Settings
    }
  }
}
