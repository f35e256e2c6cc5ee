package com.ixvilin.app.map

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.designsystem.MapDarkTheme
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.runengine.Coordinate
import com.ixvilin.app.runengine.polygonContains
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

const val startRunTitle = "Get ready"

/**
 * The map home tab. Requests location permission, centers the map on the
 * first fix once granted ([MapStore.locate]) and refreshes the visible
 * ownership every 30 seconds. Blocks resolve through [IdleMapFeatures]; pending
 * claims are resolved from the run list + server ownership. A
 * [ContestedAlertCard] shows the top contested alert, [AvailableCitiesCard]
 * shows when the store asks for it, and tapping a block opens a
 * [BlockDetailSheet].
 *
 * [fixes] pipes the live fix and [runs] the local run list.
 */
@Composable
fun MapTab(
    store: MapStore,
    // own squad id (tints, contested alerts) and owner id (pending claims)
    squadId: String?,
    ownerId: String?,
    runs: Flow<List<LocalRun>>,
    fixes: Flow<Coordinate>,
    onStartRun: () -> Unit,
    /** optional action handed to the detail sheet to open the squad tab */
    onOpenSquadTab: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val state by store.state.collectAsState()
    val runList by runs.collectAsState(emptyList())
    var selectedBlockId by remember { mutableStateOf<String?>(null) }
    // Read once when the tab enters composition; after that only the launcher result changes it.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Any true entry counts as granted, so allowing only coarse location still unlocks centering;
    // a refusal writes false again, the key does not change, and the prompt is not shown a second
    // time while this tab stays composed.
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result -> granted = result.values.any { it } }
    // Runs again only when granted changes, so at most one request per change of that value.
    LaunchedEffect(granted) {
        if (!granted) {
            launcher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }
    // Once permission is granted, center the map on the first fix.
    LaunchedEffect(granted) {
        // Suspends until the first fix arrives and is cancelled if granted changes or the tab
        // leaves; a flow that ends without a fix leaves the camera as it is.
        if (granted) fixes.firstOrNull()?.let { store.locate(it) }
    }
    // Refresh the visible ownership every 30 s while composed.
    LaunchedEffect(Unit) {
        // The first refresh comes 30 s after entry, not at once; the loop ends when the effect is
        // cancelled on leaving composition.
        while (true) {
            delay(MapPolling.pollIntervalMs)
            store.refreshVisibleOwnership()
        }
    }
    // Cancel pending loads when the tab leaves composition.
    DisposableEffect(Unit) { onDispose { store.cancelPending() } }
    // One resolver for both the render path (owner tints) and the detail sheet.
    val resolver = remember(state.identities, squadId) { SquadTinctureResolver(squadId, state.identities) }
    val resolved =
        remember(state.blocks, state.ownership, resolver) {
            IdleMapFeatures.resolve(state.blocks, state.ownership, resolver)
        }
    // Pending claims: derived from the local run list + server ownership.
    val pending =
        remember(runList, state.ownership, ownerId) {
            // The clock is read only when runList, ownership or ownerId change, so pending claims
            // are not re-derived as time passes alone.
            PendingClaims.resolve(runList, state.ownership, System.currentTimeMillis(), ownerId)
        }
    // Top contested alert, derived from server ownership + the block names.
    val contestedNow = remember(state.ownership) { System.currentTimeMillis() }
    val contestedAlert =
        remember(state.ownership, squadId, contestedNow) {
            ContestedAlerts.top(state.ownership, squadId, contestedNow) { rid ->
                state.blocks.firstOrNull { it.id == rid }?.name
            }
        }
    MapDarkTheme {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // A tap takes the first block whose boundary contains it; a tap outside every block
            // clears the selection and closes the sheet.
            IdleMapCanvas(
                blocks = resolved.features,
                pending = pending,
                fullHeld = resolved.held,
                resolver = resolver,
                camera = state.camera,
                onViewportChange = store::viewportChanged,
                onTap = { pos ->
                    val hit = state.blocks.firstOrNull { polygonContains(pos, it.boundary) }
                    selectedBlockId = hit?.id
                },
                modifier = Modifier.fillMaxSize(),
            )
            contestedAlert?.let { alert ->
                val challengerSquadId = alert.challengerSquadId
                // A null challenger is looked up under an empty id; when no name resolves, the tag
                // is used, and a null challenger gives a null label.
                val challenger =
                    resolver.name(challengerSquadId ?: "") ?: challengerSquadId?.let(resolver::tag)
                ContestedAlertCard(
                    alert = alert,
                    challengerName = challenger,
                    nowMs = contestedNow,
                    onTap = { selectedBlockId = alert.runslotId },
                    modifier =
                        Modifier.align(Alignment.TopCenter)
                            .padding(
                                horizontal = IxvilinSpace.sm,
                                vertical = IxvilinSpace.xs,
                            ),
                )
            }
            Column(
                modifier =
                    Modifier.align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(
                            horizontal = IxvilinSpace.lg,
                            vertical = IxvilinSpace.lg,
                        ),
                verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // Available cities, only when the store asks for them.
                if (state.showsAvailableCities) AvailableCitiesCard(list = state.cities)
                Button(
                    onClick = onStartRun,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = IxvilinTheme.colors.brandFill,
                            contentColor = IxvilinTheme.colors.bgBase,
                        ),
                ) { Text(text = startRunTitle) }
            }
            // Detail sheet for the tapped block.
            selectedBlockId?.let { id ->
                val ownership = state.ownership[id]
                // The id may come from an alert's runslotId with no loaded block, so the name and
                // region may both be null.
                val block = state.blocks.firstOrNull { it.id == id }
                val region = state.cities?.firstOrNull { it.id == block?.cityId }?.name
                BlockDetailSheet(
                    id,
                    ownership,
                    block?.name,
                    region,
                    resolver,
                    onVanguard = {
                        selectedBlockId = null
                        onStartRun()
                    },
                    onSquadBattle = onOpenSquadTab?.let { openBattle ->
                        {
                            // Clear the selection first so the sheet is gone when the squad tab
                            // opens.
                            selectedBlockId = null
                            openBattle()
                        }
                    },
                    onDismiss = { selectedBlockId = null },
                )
            }
        }
    }
}
