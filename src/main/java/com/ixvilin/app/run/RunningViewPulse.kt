/*
 * Two heavy haptic pulses on the view, each after RunHud's thump delay.
 */
package com.ixvilin.app.run

import android.view.View
import com.ixvilin.app.designsystem.IxvilinHaptics
import kotlinx.coroutines.delay

internal suspend fun pulseHeavy(view: View) = repeat(2) { delay(RunHud.celebrationThumpMs); IxvilinHaptics.heavy(view) }
