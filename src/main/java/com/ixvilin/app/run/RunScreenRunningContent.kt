/*
 * Returns a composable lambda that shows RunningView with the given state, health, and pause,
 * resume and finish callbacks.
 */
package com.ixvilin.app.run

import androidx.compose.runtime.Composable
import com.ixvilin.app.health.IxvilinHealth

internal fun runScreenRunningContent(
    state: RunState,
    health: IxvilinHealth,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
): @Composable () -> Unit = {
    RunningView(state, health, onPause, onResume, onFinish)
}
