/*
 * Draws a full-width map-overlay button that confirms only after a sustained press. One remembered
 * Animatable holds fill progress from 0 to 1 and drives both the drawn sweep width and the label
 * text. The press handler starts the fill in the composition's coroutine scope and waits for
 * release. A completed fill calls onFinish and snaps back to 0, while an early release cancels the
 * fill and drains it. The accessibility click skips the hold and calls onFinish directly.
 */
package com.ixvilin.app.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** How long the button must be held before [HoldToFinishButton] finishes, in milliseconds. */
const val holdToFinishMs = 1000

/**
 * The map-overlay hold-to-confirm finish button. A long press fills the
 * bar over [holdToFinishMs]; releasing early drains the fill again. When the
 * hold completes, `onFinish` runs and the fill resets instantly.
 *
 * @param onPress Called as soon as the button is pressed.
 * @param onFinish Called when a full hold completes.
 */
@Composable
fun HoldToFinishButton(
    onPress: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ember = Tincture.Ember
    val shape = RoundedCornerShape(12.dp)
    // Reading fill.value in drawBehind and in the label makes both update on every animation
    // frame.
    val fill = remember { Animatable(0f) }
    // Animations launched here are cancelled when the button leaves composition.
    val scope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .padding(16.dp)
            .fillMaxWidth()
            .height(54.dp)
            .clip(shape)
            .background(MapColors.mapBackdrop)
            .drawBehind {
                // onDarkMap @ 0.35 progress sweep …
                drawRect(
                    ember.onDarkMap.copy(alpha = 0.35f),
                    size = size.copy(width = size.width * fill.value),
                )
            }
            // … then the static onDarkMap border
            .border(2.dp, ember.onDarkMap, shape)
            .pointerInput(Unit) {
                // The onPress block suspends at tryAwaitRelease, so the fill runs in a separate
                // job that the release can cancel.
                detectTapGestures(
                    onPress = {
                        onPress()
                        val job = scope.launch {
                            // The tween always lasts the full duration from the current value, so
                            // a press at 0.4 during a drain still takes 1000 ms to reach 1.
                            // Starting it also cancels any drain still running.
                            fill.animateTo(1f, tween(holdToFinishMs, easing = LinearEasing))
                            // Cancellation makes animateTo throw, so onFinish runs only when the
                            // fill reaches 1.
                            onFinish(); fill.snapTo(0f)
                        }
                        tryAwaitRelease()
                        if (job.isActive) {
                            // An inactive job means the hold already finished, so only an
                            // unfinished fill is cancelled.
                            job.cancel()
                            // The drain starts wherever the fill stopped. A release at 0.5 slides
                            // the bar back to empty over 180 ms.
                            scope.launch { fill.animateTo(0f, tween(180, easing = LinearOutSlowInEasing)) }
                        }
                    },
                )
            }
            .semantics {
                role = Role.Button
                contentDescription = "Finish run. Hold for one second to finish."
                // Returning true reports the action as handled. onPress is not called on this
                // path.
                onClick { onFinish(); true }
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(12.dp).background(ember.onDarkMap, RoundedCornerShape(2.dp))) // square glyph
            // The label shows as long as fill is above zero, including during the drain.
            Text(
                if (fill.value > 0f) "Keep holding…" else "Hold to finish",
                color = ember.onDarkMap,
                style = IxvilinType.textBody.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
