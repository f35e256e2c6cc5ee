/*
 * Keeps a run recording in a foreground service. start asks the system to launch the service.
 * onStartCommand promotes it to a location foreground service, with a notification built from the
 * run controller's current state. One coroutine then re-posts that notification on each state
 * change until onDestroy cancels the scope.
 */
package com.ixvilin.app.run

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.ixvilin.app.IxvilinApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground location service held for the length of a run, so recording goes on with the app in
 * the background. Its ongoing notification follows the run controller's state.
 */
class RunTrackingService : Service() {
    /**
     * The collector runs on the main thread, and this scope is cancelled as a whole in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var updates: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every start; creating a channel whose id already exists adds no second
        // channel.
        manager.createNotificationChannel(
            NotificationChannel(channelId, "Run in progress", NotificationManager.IMPORTANCE_LOW),
        )
        val controller = (application as IxvilinApplication).graph.run
        // A service launched through startForegroundService must call startForeground soon after
        // starting, so this call is made on every start; the location type marks it as a location
        // foreground service.
        ServiceCompat.startForeground(
            this, notificationId, notification(controller.state.value),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        // One collector per service instance; a repeated start only re-posts the notification.
        if (updates == null) {
            updates = scope.launch {
                // Posting under the same notificationId replaces the foreground notification
                // instead of adding a second one.
                controller.state.collect { manager.notify(notificationId, notification(it)) }
            }
        }
        // START_STICKY lets the system recreate the service after killing it and call
        // onStartCommand again with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope stops the state collector, so no notification is posted after
        // destruction.
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(state: RunState): Notification {
        // The encircled block is named from the latest event's own block.
        val encircledName = state.latestEvent?.let { event ->
            state.canvas?.blocks?.firstOrNull { it.id == event.blockId }?.name
        }
        // encircledName is null when there is no latest event or when the canvas has no block with
        // that id, and it is passed on as null.
        val content = RunNotificationContent.of(state, encircledName)
        // setOnlyAlertOnce keeps the frequent re-posts from alerting again, and setOngoing keeps
        // the notification from being swiped away.
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val channelId = "run_tracking"
        private const val notificationId = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, RunTrackingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RunTrackingService::class.java))
        }
    }
}
