package com.ixvilin.app.shell

import android.app.Application

import com.ixvilin.app.auth.AccountStatusStore
import com.ixvilin.app.auth.AgeConfirmationStore
import com.ixvilin.app.auth.AuthExchangeCoordinator
import com.ixvilin.app.auth.AuthManager
import com.ixvilin.app.data.IxvilinDatabase
import com.ixvilin.app.health.IxvilinHealth
import com.ixvilin.app.map.MapStore
import com.ixvilin.app.moderation.ModerationStore
import com.ixvilin.app.net.IxvilinClient
import com.ixvilin.app.net.toEngineBlocks
import com.ixvilin.app.push.PushTokenRegistrar
import com.ixvilin.app.run.LocationProvider
import com.ixvilin.app.run.RecoveredRun
import com.ixvilin.app.run.RunController
import com.ixvilin.app.run.RunRecoveryCoordinator
import com.ixvilin.app.run.RunSyncCoordinator
import com.ixvilin.app.run.RunUploader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

// Wires the app's concrete modules together.
class AppGraph(app: Application) {

    private val prefs = app.shellPrefs

    // Core gateway modules.
    val auth = AuthManager()
    // The system property "ixvilin.baseUrl" points the app at another server (the runner's and tests' stand-in).
    val api = IxvilinClient.create(System.getProperty("ixvilin.baseUrl") ?: "https://api.backend.example/v1/", auth, "0.1.0")
    val accountStatus = AccountStatusStore(prefs)
    val ageConfirmation = AgeConfirmationStore(prefs)
    val appearance = AppearanceStore(prefs)
    val pendingInvite = PendingInviteStore(prefs)

    // Recording wiring.
    val runs = IxvilinDatabase.open(app).runs()
    val location = LocationProvider(app)
    /**
     * SupervisorJob keeps one failing child from cancelling the scope shared by the run controller
     * and map store.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val run = RunController(runs, location::samples, appScope)

    // Map wiring.
    val map = MapStore(api, appScope)

    // Health wiring.
    val health = IxvilinHealth(app)

    // The single auth exchange.
    val exchange = AuthExchangeCoordinator(api, auth, accountStatus)

    // Push wiring; registerCurrent runs from the foreground hooks once the exchange is done.
    val pushTokens = PushTokenRegistrar(api, exchange, "0.1.0")

    // Upload, sync and recovery of recorded runs.
    val uploader = RunUploader(api, runs, "0.1.0") { auth.uid }
    /**
     * The uid is passed as a lambda, so each sync reads the current user rather than the one
     * signed in at construction.
     */
    val runSync = RunSyncCoordinator(api, uploader, runs, { auth.uid }, exchange::exchangeIfNeeded)
    val runRecovery = RunRecoveryCoordinator(runs, uploader, { auth.uid }, { coordinate ->
        runCatching {
            // Any failure in the lookup yields an empty block list, so recovery continues without
            // blocks.
            api.blocksNear(coordinate.latitude, coordinate.longitude, 1_000).blocks.toEngineBlocks()
        }.getOrDefault(emptyList())
    })

    val tabs = TabRouter()

    /** The last run recovered after its process died, until its banner is dismissed. */
    val recovered = MutableStateFlow<RecoveredRun?>(null)

    // Foreground hooks drive push-token registration, run sync, and map ownership repair.
    val foregroundHooks: List<suspend () -> Unit> = mutableListOf(
        { if (exchange.isDone) pushTokens.registerCurrent() },
        // Runs left "inflight" by a killed process; never the run this process is recording.
        { if (run.clientRunId == null) runRecovery.recoverInterrupted().lastOrNull()?.let { recovered.value = it } },
        { runSync.sync() },
        { map.refreshVisibleOwnership() },
    )

    // Run after the session is reset on sign-out.
    val signOutHooks: List<suspend () -> Unit> = mutableListOf(
        { moderationCache?.second?.clear() },
    )

    // Single-slot cache; the moderation store depends on the signed-in user.
    private var moderationCache: Pair<String, ModerationStore>? = null

    /**
     * Only one store is kept: asking for a different uid builds a new store and replaces the
     * cached one.
     */
    fun moderation(uid: String): ModerationStore {
        val cached = moderationCache
        val store = if (cached?.first == uid) cached.second
            else ModerationStore(api, uid, prefs).also { moderationCache = uid to it }
        return store
    }

    // Runs each hook in order; a failing hook doesn't stop the rest.
    suspend fun runForegroundHooks() = foregroundHooks.toList().forEach { runCatching { it() } }

    // Resets the session and caches; local run data is kept.
    suspend fun signOut() {
        // Sign-out comes before the exchange reset, so a later exchange starts from the signed-out
        // state.
        auth.signOut()
        exchange.reset()
        accountStatus.clear()
        // The hooks run over a copy of the list, and a failing hook doesn't stop the rest.
        signOutHooks.toList().forEach { runCatching { it() } }
    }
}
