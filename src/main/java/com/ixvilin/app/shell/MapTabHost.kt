package com.ixvilin.app.shell

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.map.MapTab
import com.ixvilin.app.run.LocationAccuracyMode
import com.ixvilin.app.run.RunPhase
import com.ixvilin.app.run.RunTab
import com.ixvilin.app.runengine.Coordinate

import kotlinx.coroutines.flow.map

/** The Map tab: asks for location first, then shows either the run flow or the map. */
@Composable
fun MapTabHost(
    graph: AppGraph,
    squadId: String?,
    ownerUid: String?,
) {
    // Set when the run flow should cover the map; cleared when the run flow is dismissed.
    var runCover by remember { mutableStateOf(false) }
    val runState by graph.run.state.collectAsState()

    // Keyed on the request flag, so this reruns each time the flag changes. Consuming the request
    // lets a later request change the key again, so each request opens the cover once.
    LaunchedEffect(graph.tabs.runCoverRequested) {
        if (graph.tabs.runCoverRequested) {
            runCover = true
            graph.tabs.runCoverConsumed()
        }
    }

    val context = LocalContext.current
    var granted by remember { mutableStateOf(LocationGate.isGranted(context)) }
    var resultReceived by remember { mutableStateOf(false) }
    // True once Android will no longer show the permission dialog, so only Settings can help.
    var exhausted by remember { mutableStateOf(false) }

    // The result is read again from the system instead of from the callback's map, so granted
    // means what isGranted means everywhere else. exhausted changes only on a refusal and
    // otherwise keeps its last value.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = LocationGate.isGranted(context)
        resultReceived = true
        if (!granted) {
            exhausted = !LocationGate.canAskAgain(context)
        }
    }

    // Ask once on first composition if location is not granted yet.
    LaunchedEffect(Unit) {
        // Runs once when the host enters composition. Any later request comes from the prompt's
        // button.
        if (!granted) launcher.launch(LocationGate.permissions)
    }

    // Read the permission again on each resume, so a change made in Settings shows up here.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) granted = LocationGate.isGranted(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    if (!granted) {
        // Settings are offered only after a request has actually come back refused.
        LocationPrompt(
            needsSettings = resultReceived && exhausted,
            onRequest = { launcher.launch(LocationGate.permissions) },
            onOpenSettings = { LocationGate.openAppSettings(context) },
        )
        // Returning here keeps the run flow and the map out of composition until location is
        // granted.
        return
    }

    // While the cover is requested or a run is underway, the run flow holds the Map tab.
    if (runCover || runState.phase != RunPhase.Idle) {
        // Dismissing clears only the local cover. While the run phase is not Idle, the run flow
        // keeps the tab.
        RunTab(graph, squadId) { runCover = false }
        return
    }

    // Read again only when ownerUid changes. A null ownerUid is passed to history as it is.
    val runHistory = remember(ownerUid) { graph.runs.history(ownerUid) }

    // Current position as coordinates for the map.
    val currentCoordinates = remember {
        // Kept with no key so recompositions hand MapTab the same flow instead of a new one each
        // time. Each sample is reduced to latitude and longitude.
        graph.location.samples(LocationAccuracyMode.WarmUp).map { Coordinate(it.latitude, it.longitude) }
    }

    MapTab(
        graph.map,
        squadId,
        ownerUid,
        runHistory,
        currentCoordinates,
        { runCover = true },
        { graph.tabs.request(Tab.Squad) },
    )
}

/**
 * Explains why the map needs location and offers to ask for it, or to open the app's
 * settings once Android will not ask again.
 */
@Composable
private fun LocationPrompt(
    needsSettings: Boolean,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    Column(
        modifier = Modifier.fillMaxSize().padding(IxvilinSpace.lg),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "The map needs your location",
            style = IxvilinType.displaySection,
            color = colors.textPrimary,
            textAlign = TextAlign.Center,
        )
        Text(
            text = if (needsSettings) {
                "This is why there is no map here: location is switched off for IXVILIN, so it cannot " +
                    "see which blocks you are near or record a run. Android will not ask again — " +
                    "switch it on in Settings → Permissions → Location, then come back to this tab."
            } else {
                "Blocks are claimed by running their edge, so IXVILIN has to see where you are. " +
                    "Without it the map stays empty and a run cannot start."
            },
            style = IxvilinType.textSub,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
        )
        Button(onClick = if (needsSettings) onOpenSettings else onRequest) {
            Text(if (needsSettings) "Open settings" else "Allow location")
        }
    }
}
