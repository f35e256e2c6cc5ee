package com.ixvilin.app

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ixvilin.app.shell.AppGraph
import kotlinx.coroutines.launch

/**
 * Process-scoped object graph. Runs the graph's foreground hooks each time the process comes
 * to the foreground.
 */
class IxvilinApplication : Application() {
    val graph: AppGraph by lazy { AppGraph(this) }

    override fun onCreate() {
        super.onCreate()
        // ON_START fires when the first activity starts and again whenever the app returns from
        // the background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { owner, event ->
            if (event == Lifecycle.Event.ON_START) {
                // Launched so the callback returns without waiting for the hooks.
                owner.lifecycleScope.launch {
                    graph.runForegroundHooks()
                }
            }
        })
    }

    // Resident city bundles are dropped when the system runs low on memory; they load again when needed.
    override fun onLowMemory() {
        super.onLowMemory()
        graph.map.onLowMemory()
    }
}
