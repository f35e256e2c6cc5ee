package com.ixvilin.app.run

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.net.toEngineBlocks
import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate
import com.ixvilin.app.runengine.LocationSample
import com.ixvilin.app.shell.AppGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Run tab — mounts the run-recording screen. Live GPS is collected while permitted, blocks are
 * loaded around the user, and the RunController state drives the screen. Finish uploads the run.
 */
@Composable
fun RunTab(graph: AppGraph, squadId: String?, onStop: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val runState by graph.run.state.collectAsState()
    val mapState by graph.map.state.collectAsState()
    // Overlay the current ownership and the squad's color on the run canvas.
    val canvasState = runState.canvas?.copy(
        ownership = mapState.ownership.mapValues { it.value.state },
        ownSquadId = squadId,
        ownTincture = squadId?.let { s ->
            mapState.ownership.values.firstOrNull { it.state.ownerSquadId == s }
                ?.state?.ownerColorHex?.let { Tincture.nearest(it) }
        } ?: Tincture.Ember,
    )
    // Request location permission whenever it isn't granted.
    var granted by remember {
        // Only fine location counts as granted at first launch; after the dialog, coarse alone is
        // enough.
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    // Granted is true if either fine or coarse was allowed.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        granted = res.values.any { it }
    }
    // A denial leaves the key unchanged, so the dialog is not re-requested in a loop.
    LaunchedEffect(granted) {
        if (!granted) permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    var latestFix by remember { mutableStateOf<LocationSample?>(null) }
    var blocks by remember { mutableStateOf<List<Block>>(emptyList()) }
    var loadedTarget by remember { mutableStateOf<Coordinate?>(null) }
    var stalled by remember { mutableStateOf(false) }

    // Warm-up GPS fixes, collected while permitted and not recording.
    LaunchedEffect(granted, runState.isRecording) {
        // When recording starts, the keys change, and the old collection is cancelled and not
        // restarted.
        if (!granted || runState.isRecording) return@LaunchedEffect
        graph.location.samples(LocationAccuracyMode.WarmUp).collect { latestFix = it }
    }

    // Fallback: after 8s, don't keep the user waiting for GPS/blocks.
    LaunchedEffect(granted) { if (granted) { delay(RunReadiness.fallbackAfterMs); stalled = true } }

    // Load blocks around the user whenever RunPrepare says a reload is due; the request is
    // abandoned after 4s.
    val fixKey = latestFix?.let { it.latitude to it.longitude }
    // Keyed on position rather than the sample, so a new fix at the same coordinates does not
    // trigger a reload. A key change cancels any fetch still in flight.
    LaunchedEffect(fixKey) {
        val sample = latestFix ?: return@LaunchedEffect
        val coordinate = sample.coordinate ?: return@LaunchedEffect
        if (!RunPrepare.shouldReload(loadedTarget, coordinate, blocks.isEmpty())) return@LaunchedEffect
        // Set before the request, so a fetch that fails or times out still counts as the loaded
        // target.
        loadedTarget = coordinate
        val fetched = withTimeoutOrNull(RunPrepare.serverPatienceMs) {
            // Any thrown error or the 4s timeout yields null instead of propagating.
            runCatching { graph.api.blocksNear(coordinate.latitude, coordinate.longitude, RunPrepare.radiusMeters).blocks.toEngineBlocks() }.getOrNull()
        }
        // An empty or failed result keeps the blocks already loaded.
        if (!fetched.isNullOrEmpty()) blocks = fetched
    }

    // A stale fix gives no accuracy but still counts toward sawSample.
    val accuracy = latestFix?.takeIf { LocationProvider.isFresh(it) }?.accuracyM
    val sawSample = latestFix != null
    val readiness = RunReadiness.resolve(accuracy, blocks.isNotEmpty(), stalled, sawSample)

    // Start: begin engine tracking and the tracking service.
    val onStart: () -> Unit = {
        graph.run.start(squadId = squadId, blocks = blocks, ownerUid = graph.auth.uid)
        RunTrackingService.start(context)
    }
    val onPause: () -> Unit = graph.run::pause
    val onResume: () -> Unit = graph.run::resume

    // Finish: stop the engine and the tracking service, then upload this run.
    val onFinish: () -> Unit = {
        scope.launch { val runId = graph.run.clientRunId; graph.run.finish(); RunTrackingService.stop(context); if (runId != null) graph.uploader.upload(runId) }
        Unit
    }

    // Run state is cleared before the caller's onStop runs.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { RunScreen(state = runState, readiness = readiness, onStart = onStart, onPause = onPause, onResume = onResume, onFinish = onFinish, onDone = { graph.run.clear(); onStop() }, health = graph.health, canvasOverride = canvasState) }
}
