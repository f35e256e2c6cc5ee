/*
 * Draws the run screen by switching on state.phase. The map canvas goes down first as a
 * full-screen backdrop, and the phase view is stacked above it in the same Box. Idle shows
 * readiness copy and a start button. Running shows the HUD under a forced dark theme, with haptics
 * driven by heat ticks and encirclement events. Finishing shows a spinner, and Finished shows a
 * recap that writes the workout to Health. All input arrives through RunState, RunReadiness and
 * the optional health object, and every user action leaves through the callbacks; the only local
 * state is remembered haptic baselines and toast text.
 */
package com.ixvilin.app.run

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.Appearance
import com.ixvilin.app.designsystem.HeatMeter
import com.ixvilin.app.designsystem.HeatMeterRule
import com.ixvilin.app.designsystem.IxvilinHaptics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.health.HealthOfferCard
import com.ixvilin.app.health.IxvilinHealth
import com.ixvilin.app.map.RunCanvasState
import com.ixvilin.app.map.RunMapCanvas
import com.ixvilin.app.runengine.RunSummary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The active-run screen: the run map as backdrop whenever a canvas is available, with the idle,
 * running, finishing or recap view drawn on top.
 */
@Composable
fun RunScreen(
    state: RunState,
    readiness: RunReadiness,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
    onDone: () -> Unit,
    health: IxvilinHealth? = null,
    canvasOverride: RunCanvasState? = null,
) {
    // These colors come from the outer theme, so the background and the Finishing spinner do not
    // use the dark theme that wraps only the Running view.
    val colors = IxvilinTheme.colors
    Box(Modifier.fillMaxSize().background(colors.bgBase), contentAlignment = Alignment.TopStart) {
        // canvasOverride takes precedence over state.canvas. When both are null, only the bgBase
        // background sits under the phase view.
        val canvas = canvasOverride ?: state.canvas
        // The map is emitted before the phase view, so in Box order the overlay draws on top of
        // it.
        if (canvas != null) RunMapCanvas(canvas, Modifier.fillMaxSize())

        // Binding phase to a val lets the Finished branch smart-cast and read phase.summary.
        when (val phase = state.phase) {
            RunPhase.Idle -> IdleView(readiness, onStart)
            RunPhase.Running -> {
                // Run canvas is always dark.
                IxvilinTheme(Appearance.Dark) {
                    RunningView(
                        state = state,
                        health = health,
                        onPause = onPause,
                        onResume = onResume,
                        onFinish = onFinish,
                    )
                }
            }
            RunPhase.Finishing -> Centered {
                CircularProgressIndicator(color = colors.brandFill)
            }
            is RunPhase.Finished -> RecapView(phase.summary, health, onDone)
        }
    }
}

/** Pre-run: a quiet readiness line, conditional copy, and the Start button. */
@Composable
private fun IdleView(readiness: RunReadiness, onStart: () -> Unit) {
    val colors = IxvilinTheme.colors
    val view = androidx.compose.ui.platform.LocalView.current
    // The key is a Boolean, so the effect reruns only when readiness flips into or out of Ready.
    // The rigid haptic then fires on each entry to Ready, including the first composition if
    // readiness is already Ready.
    androidx.compose.runtime.LaunchedEffect(
        readiness is RunReadiness.Ready,
    ) {
        if (readiness is RunReadiness.Ready) IxvilinHaptics.rigid(view)
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(IxvilinSpace.lg),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(readiness.lineText, color = colors.textSecondary, style = IxvilinType.textSub)
        readiness.caption?.let { Text(it, color = colors.textTertiary, style = IxvilinType.textFoot, textAlign = TextAlign.Center) }
        Spacer(Modifier.height(IxvilinSpace.md))
        // isFilled only chooses between a filled and an outlined style. Both buttons call onStart
        // and are enabled only when canStart is true.
        if (readiness.isFilled) {
            Button(
                onClick = onStart,
                enabled = readiness.canStart,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.brandFill, contentColor = colors.bgBase),
            ) { Text(readiness.buttonTitle, style = IxvilinType.textSubEmphasis) }
        } else {
            OutlinedButton(
                onClick = onStart,
                enabled = readiness.canStart,
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) { Text(readiness.buttonTitle, color = colors.textPrimary, style = IxvilinType.textSubEmphasis) }
        }
    }
}

/** Active HUD: hero Pace + Distance with inline Time/Net, heat meter, large Pause, hold-to-finish. */
@Composable
internal fun RunningView(
    state: RunState,
    health: IxvilinHealth?,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val view = androidx.compose.ui.platform.LocalView.current
    // The empty handler consumes back presses for as long as RunningView stays in composition.
    BackHandler { /* back is ignored while running */ }
    // The flow is remembered per health instance, so it is not recreated on every recomposition. A
    // null health gives an empty flow, which keeps liveHeartRate null and hides the Heart metric.
    val hrFlow = remember(health) { health?.heartRate() ?: kotlinx.coroutines.flow.emptyFlow() }
    val liveHeartRate: Int? by hrFlow.collectAsState(initial = null)

    // Light haptic for each heat tick within the same block; a contest threshold gets a second tap.
    val prevBlock = remember { androidx.compose.runtime.mutableStateOf(state.currentBlockName to state.currentHeat) }
    androidx.compose.runtime.LaunchedEffect(state.currentBlockName, state.currentHeat) {
        val (prevName, prevHeat) = prevBlock.value
        // Entering a different block only resets the baseline. The heat difference between two
        // blocks never produces haptics.
        if (prevName != state.currentBlockName) {
            prevBlock.value = state.currentBlockName to state.currentHeat
            return@LaunchedEffect
        }
        // Each tick plays one light tap. A ContestThreshold tick plays a second tap after
        // contestTapGapMs.
        for (tick in HeatMeterRule.ticks(prevHeat, state.currentHeat)) {
            IxvilinHaptics.light(view)
            if (tick is HeatMeterRule.Tick.ContestThreshold) {
                kotlinx.coroutines.delay(RunHud.contestTapGapMs)
                IxvilinHaptics.light(view)
            }
        }
        // The baseline advances only after every tick has played, so the next change is measured
        // from this heat.
        prevBlock.value = state.currentBlockName to state.currentHeat
    }

    // Floating toast on a new encirclement event with a success haptic, cleared after 2.5 s.
    val toastText = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Keyed on latestEvent, so each new event restarts the effect and cancels any toast timer
    // still running from the previous event.
    androidx.compose.runtime.LaunchedEffect(state.latestEvent) {
        if (state.latestEvent == null) return@LaunchedEffect
        // The text names the event's own block, as the ongoing-run notification does.
        val encircled = state.latestEvent?.let { event -> state.canvas?.blocks?.firstOrNull { it.id == event.blockId }?.name }
        toastText.value = RunNotificationContent.event(false, encircled, true)
        IxvilinHaptics.success(view)
        // The second success haptic runs in a child coroutine 120 ms later, so the toast timer
        // below starts at the same time instead of waiting for it.
        launch {
            delay(120)
            IxvilinHaptics.success(view)
        }
        // If a newer event arrives first, this coroutine is cancelled before clearing, and the
        // restarted effect sets the new text.
        kotlinx.coroutines.delay(RunHud.encirclementToastMs)
        toastText.value = null
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().padding(IxvilinSpace.md), verticalArrangement = Arrangement.spacedBy(IxvilinSpace.md)) {
            // Top status line: centered Pause banner (elapsed timer = gross − net) when paused.
            if (state.isPaused && state.pausedSinceMs != null) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Paused time is gross minus net, and toLong truncates it. For example, gross
                    // 600.7 and net 540.2 give 60 seconds.
                    val pausedSeconds = (state.durations.grossSeconds - state.durations.netSeconds).toLong()
                    com.ixvilin.app.designsystem.RunPausedBanner(pausedSeconds)
                }
            }

            // Hero metrics top line: Pace | Distance
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Pace uses net seconds, so paused time does not slow the displayed pace.
                Hero("Pace", RunHud.pace(state.distanceMeters, state.durations.netSeconds))
                // Until a location fix exists, a placeholder is shown instead of the distance.
                Hero("Distance · km", if (state.hasFix) RunHud.distanceKm(state.distanceMeters) else "Finding you…")
            }

            // Heat meter for the current block.
            HeatMeter(state.currentBlockName.orEmpty(), state.currentHeat, Modifier.fillMaxWidth())

            // Secondary metrics; Net and Heart only when they carry info.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.lg), verticalAlignment = Alignment.Top) {
                Inline("Time", RunHud.duration(state.durations.grossSeconds))
                // Net appears only when at least one full second has been paused. For example,
                // gross 300.4 and net 300.0 differ by 0.4, so Net stays hidden.
                if (state.durations.grossSeconds - state.durations.netSeconds >= 1) {
                    Inline("Net", RunHud.duration(state.durations.netSeconds))
                }
                liveHeartRate?.let { Inline("Heart", "$it bpm") }
            }

            // The weighted spacer takes the leftover height, which pushes both buttons to the
            // bottom.
            Spacer(Modifier.weight(1f))

            // Large Pause ↔ Resume.
            OutlinedButton(
                onClick = { IxvilinHaptics.medium(view); if (state.isPaused) onResume() else onPause() },
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) { Text(if (state.isPaused) "Resume" else "Pause", color = colors.textPrimary, style = IxvilinType.textSubEmphasis) }

            // The first callback only plays a light haptic. The second plays a rigid haptic and
            // then calls onFinish.
            com.ixvilin.app.designsystem.HoldToFinishButton(
                { IxvilinHaptics.light(view) },
                { IxvilinHaptics.rigid(view); onFinish() },
            )
        }

        // Floating encirclement toast pinned to the top.
        toastText.value?.let { toast ->
            EncirclementToast(toast, Modifier.align(Alignment.TopCenter).padding(IxvilinSpace.md))
        }
    }
}

/**
 * Draws a pill of the contested badge ink at 95% alpha, with white text limited to two lines.
 */
@Composable
private fun EncirclementToast(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .background(
                color = IxvilinTheme.colors.badgeContested.ink.copy(alpha = 0.95f),
                shape = androidx.compose.foundation.shape.CircleShape,
            )
            .padding(horizontal = IxvilinSpace.md, vertical = 10.dp),
        color = androidx.compose.ui.graphics.Color.White,
        maxLines = 2,
        style = IxvilinType.textSubEmphasis,
    )
}

/** Post-run summary. Writes the workout to Health. */
@Composable
private fun RecapView(
    summary: RunSummary,
    health: IxvilinHealth?,
    onDone: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    // Write the finished workout to Health once per summary.
    androidx.compose.runtime.LaunchedEffect(summary) {
        val end = System.currentTimeMillis()
        // The start time is estimated back from the moment the recap first runs, not from the
        // run's recorded times. For example, gross 1800.0 s gives start = end − 1,800,000 ms.
        val start = end - (summary.durations.grossSeconds * 1000).toLong()
        // With no health object, nothing is written.
        health?.writeWorkout(start, end, summary.totalDistanceMeters)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(IxvilinSpace.md),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
    ) {
        Text("Run saved", color = colors.textPrimary, style = IxvilinType.displayTitle)
        Stat("Distance", RunHud.distanceKm(summary.totalDistanceMeters) + " km")
        // Bridged distance is shown only from 100 m up, rounded to whole meters, so 152.6 shows as
        // 153 m.
        if (summary.bridgedMeters >= 100) {
            Stat("Weak signal", "${Math.round(summary.bridgedMeters)} m")
        }
        Stat("Time", RunHud.duration(summary.durations.grossSeconds))
        Stat("Moving time", RunHud.duration(summary.durations.netSeconds))
        Stat("Pace", RunHud.pace(summary.totalDistanceMeters, summary.durations.netSeconds))
        Stat("Blocks touched", summary.blocksTouched.toString())
        // Takes the highest heat across all blocks, and falls back to 0.0 when heatByBlock is
        // empty.
        Stat("Peak heat", RunNotificationContent.heat(summary.heatByBlock.values.maxOrNull() ?: 0.0))
        // Counts the encircled blocks, unlike Blocks touched above it.
        Stat("Claimed", summary.encircledBlocks.size.toString())
        // Offers Health Connect when the recap's offer rules pick it (see RecapOffers).
        HealthOfferCard(health)
        Spacer(Modifier.height(IxvilinSpace.md))
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.brandFill, contentColor = colors.bgBase),
        ) { Text("Done") }
    }
}

/**
 * Shows the label stacked above the value, with the value in the large metric style.
 */
@Composable
private fun Hero(label: String, value: String) {
    Column {
        Text(label, color = IxvilinTheme.colors.textSecondary, style = IxvilinType.labelMicro)
        Text(value, color = IxvilinTheme.colors.textPrimary, style = IxvilinType.metricLarge)
    }
}

/**
 * Shows the label and value side by side on one small footnote-style line.
 */
@Composable
private fun Inline(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs)) {
        Text(label, color = IxvilinTheme.colors.textSecondary, style = IxvilinType.textFoot)
        Text(value, color = IxvilinTheme.colors.textPrimary, style = IxvilinType.textFoot)
    }
}

/**
 * The weighted spacer pushes the value to the right edge of the row.
 */
@Composable
private fun Stat(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = IxvilinTheme.colors.textSecondary, style = IxvilinType.textSub)
        Spacer(Modifier.weight(1f))
        Text(value, color = IxvilinTheme.colors.textPrimary, style = IxvilinType.textSubEmphasis)
    }
}

/**
 * Centers its content in the full available space. Here it is used for the Finishing spinner.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}
