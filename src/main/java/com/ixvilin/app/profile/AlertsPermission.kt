package com.ixvilin.app.profile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The notification permission used for alerts. The runtime request is only made on API 33+;
 * otherwise the toggle opens the system app-notification settings.
 */

/** App-level notification state (covers the runtime permission and the user's app toggle). */
internal fun Context.alertsEnabled(): Boolean = NotificationManagerCompat.from(this).areNotificationsEnabled()

/**
 * The Profile "Alerts" toggle. On API 33+ while alerts are off, the first tap requests the
 * permission; every other tap routes to the system app-notification settings. The state is
 * refreshed on resume and after the permission result.
 */
@Composable
internal fun rememberAlertsToggle(): Pair<Boolean, () -> Unit> {
    val context = LocalContext.current
    // This is read once at first composition; the user can change it in system settings, so it is
    // re-read on resume.
    var enabled by remember { mutableStateOf(context.alertsEnabled()) }
    // Latch so only one permission request is ever launched.
    var requesting by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer moves with it and is removed on dispose, not leaked.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) enabled = context.alertsEnabled()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The grant flag is ignored: areNotificationsEnabled also covers the app-level toggle, so it
    // is the single source of truth.
    val requestPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        enabled = context.alertsEnabled()
    }
    val openSettings = {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        )
    }
    // requesting is never reset, so for the life of this remembered state, later taps, even after
    // a denial, go to settings.
    val toggle: () -> Unit = {
        if (Build.VERSION.SDK_INT >= 33 && !enabled && !requesting) {
            requesting = true
            requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            openSettings()
        }
    }
    return enabled to toggle
}
