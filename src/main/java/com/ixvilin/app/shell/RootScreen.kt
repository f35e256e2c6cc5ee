package com.ixvilin.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixvilin.app.auth.AgeGateScreen
import com.ixvilin.app.auth.SignInScreen
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.net.dto.MeResponse
import com.ixvilin.app.net.dto.Squad
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Top of the app: routes between the sign-in, age-confirmation, and suspension gates and the
 * main tabs. It gates on the Firebase Auth user and the sticky account state.
 */
@Composable
fun RootScreen(
    graph: AppGraph,
    tabs: ShellTabs,
    /** Count shown on the Squad tab's badge. */
    squadBadge: Int = 0,
    /** The viewer's squad, passed to the invite sheet. */
    squad: Squad? = null,
    /** Content passed through to [AppShell]. */
    content: @Composable () -> Unit = {},
    /** Optional new-account nickname prompt, shown only when flagged. */
    nicknameContent: (@Composable (onDone: () -> Unit) -> Unit)? = null,
    /** Reports the resolved backend identity once boot is ready. */
    onBooted: suspend (MeResponse) -> Unit = {},
    /** Called after the invite sheet joined a squad, so the squad state can be reloaded. */
    onInviteJoined: suspend () -> Unit = {},
) {
    val colors = IxvilinTheme.colors
    val scope = rememberCoroutineScope()
    val user by graph.auth.user.collectAsState()
    val firebaseUid = user?.uid
    // Rebuilt when the signed-in user changes, so the age-confirmation flow follows the current
    // uid. While signed out, routing stops at sign-in before this value is read.
    val gateFlow = remember(firebaseUid) {
        combine(
            graph.accountStatus.suspension,
            graph.accountStatus.newAccountNickname,
            graph.ageConfirmation.isConfirmed(firebaseUid ?: ""),
            graph.pendingInvite.code,
        ) { suspension, newAccount, ageOk, invite ->
            Gate(suspension, newAccount, ageOk, invite)
        }
    }
    // A null gate means the combined state hasn't emitted yet, and it routes to the launch screen.
    val gate by gateFlow.collectAsState(initial = null)
    val g = gate
    val signOut: () -> Unit = remember(scope, graph) { { scope.launch { graph.signOut() } } }

    // Boot (JWT exchange, then the backend identity) only once a user is signed in, un-suspended
    // and age-confirmed; it re-runs when any of these or the retry counter change.
    val canBoot = firebaseUid != null && g != null && g.suspension == null && g.ageConfirmed
    var bootAttempt by remember { mutableIntStateOf(0) }
    // Each change of user, boot eligibility or retry counter restarts this producer.
    val phase by produceState<BootPhase>(BootPhase.Loading, firebaseUid, canBoot, bootAttempt) {
        // Resetting to Loading first keeps a Ready or Failed result from the previous user or
        // attempt off screen while boot runs again.
        value = BootPhase.Loading
        if (canBoot) value = boot(graph)
    }
    // Once boot is ready, report the identity and run the foreground hooks.
    val isReady = canBoot && phase is BootPhase.Ready
    LaunchedEffect(isReady) {
        // The effect also launches when isReady turns false, so it re-checks the phase and returns
        // early.
        val ready = phase as? BootPhase.Ready ?: return@LaunchedEffect
        // A Ready phase with no identity skips both the report and the foreground hooks.
        val me = ready.me ?: return@LaunchedEffect
        onBooted(me)
        graph.runForegroundHooks()
    }

    Box(Modifier.fillMaxSize().background(colors.bgBase)) {
        when {
            // Checked in order: sign-in, gate state loading, suspension, age confirmation, boot.
            firebaseUid == null -> Gated { SignInScreen(graph.auth) }
            g == null -> LaunchScreen()
            g.suspension != null -> Gated {
                SuspendedAccountScreen(g.suspension, firebaseUid, signOut)
            }
            !g.ageConfirmed -> Gated {
                AgeGateScreen(
                    onConfirm = { scope.launch { graph.ageConfirmation.confirm(firebaseUid) } },
                    onSignOut = signOut,
                )
            }
            else -> when (val current = phase) {
                BootPhase.Loading -> LaunchScreen()
                is BootPhase.Failed -> Gated {
                    // Bumping the counter changes a produceState key, which runs boot again.
                    BootErrorScreen(current.error, onRetry = { bootAttempt++ })
                }
                is BootPhase.Ready -> {
                    // The nickname prompt is drawn over the loaded shell.
                    AppShell(graph.tabs, tabs, squadBadge, content)
                    // The flag and the content must both be present. Otherwise the shell shows
                    // without a prompt.
                    if (g.newAccountNickname != null && nicknameContent != null) {
                        nicknameContent {
                            scope.launch { graph.accountStatus.displayNameChosen() }
                        }
                    }
                }
            }
        }

        // The invite sheet can show over any gate. The code is latched locally so the sheet
        // outlives clearing the pending invite; it is shown only when routing doesn't hold it.
        var activeInvite by remember { mutableStateOf<String?>(null) }
        val pending = g?.pendingInvite
        // The latch fills only while empty, so a newer pending code never replaces an open sheet.
        // Keying on isReady re-latches a code that is still pending after sign-in and boot.
        LaunchedEffect(pending, isReady) {
            if (activeInvite == null) activeInvite = pending
        }
        activeInvite?.let { code ->
            if (InviteRouting.route(
                    isSignedIn = firebaseUid != null,
                    isBooted = isReady,
                ) != InviteRoute.Hold
            ) {
                InviteJoinSheet(
                    api = graph.api,
                    code = code,
                    isSignedIn = firebaseUid != null,
                    currentSquad = squad,
                    onJoined = {
                        scope.launch { graph.pendingInvite.clear() }
                        scope.launch { onInviteJoined() }
                        activeInvite = null
                        graph.tabs.request(Tab.Squad)
                    },
                    onSignIn = { activeInvite = null },
                    onClose = {
                        if (firebaseUid != null) scope.launch { graph.pendingInvite.clear() }
                        activeInvite = null
                    },
                )
            }
        }
    }
}

/** Lays out a gate screen full-size inside the safe-drawing insets. */
@Composable
private fun Gated(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().safeDrawingPadding()) { content() }
}

private suspend fun boot(graph: AppGraph): BootPhase {
    if (!graph.exchange.exchangeIfNeeded()) {
        // If the exchange gives no error of its own, a generic IOException is used so the error
        // screen still has something to show.
        return BootPhase.Failed(
            graph.exchange.lastError ?: IOException("Couldn't reach the IXVILIN server."),
        )
    }
    return try {
        BootPhase.Ready(graph.api.me())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        BootPhase.Failed(e)
    }
}
