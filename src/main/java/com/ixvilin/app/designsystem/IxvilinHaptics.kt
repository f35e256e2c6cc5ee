/*
 * Maps five named strengths to the view's own haptic feedback constants; a call can return false
 * when the system does not perform it.
 */
package com.ixvilin.app.designsystem

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * One-call haptics through a view's own haptic feedback. Each call returns
 * whether the feedback was performed.
 */
object IxvilinHaptics {
    fun light(view: View): Boolean = view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    fun medium(view: View): Boolean = view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    fun rigid(view: View): Boolean = view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    fun heavy(view: View): Boolean =
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    /**
     * CONFIRM only exists from API 30 (R); older devices get LONG_PRESS, the same effect as heavy.
     */
    fun success(view: View): Boolean = view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
        else HapticFeedbackConstants.LONG_PRESS
    )
}
