package com.ixvilin.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinTheme

/**
 * Tabbed app shell: a bottom [NavigationBar] of tabs over a body that shows
 * the selected tab's content from [tabs]. A tab requested through [router]
 * becomes the selection, and [banner] is drawn over the top of the body.
 */
@Composable
public fun AppShell(
    router: TabRouter,
    tabs: ShellTabs,
    squadBadge: Int = 0,
    banner: @Composable () -> Unit = {},
) {
    val colors = IxvilinTheme.colors

    // Currently selected tab, saved across recreation.
    val selection = rememberSaveable { mutableStateOf(Tab.Map) }

    // Switch to a tab requested through the router, then clear the request.
    val requested = router.requested
    LaunchedEffect(requested) {
        val req = router.requested
        // The relaunch caused by clearing sees null here and leaves the selection alone.
        if (req != null) {
            selection.value = req
            // Clearing the request changes the effect key to null, so a later request for the same
            // tab still differs from the key and relaunches the effect.
            router.requested = null
        }
    }

    // Holds each tab's saved state by tab key, so leaving a tab keeps its state for when it is
    // shown again.
    val stateHolder = rememberSaveableStateHolder()

    Scaffold(
        bottomBar = {
            Column(
                Modifier
                    .background(colors.bgSurface)
                    .navigationBarsPadding(),
            ) {
            // Insets are zeroed because the enclosing Column already applies
            // navigationBarsPadding; the bar's default insets would pad the navigation bar a
            // second time.
            NavigationBar(
                modifier = Modifier.height(IxvilinMetrics.tabBarHeight),
                containerColor = colors.bgSurface,
                windowInsets = androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0),
            ) {
                navigationBarItems(
                    selection = selection,
                    colors = colors,
                    squadBadge = squadBadge,
                )
            }
            }
        },
        containerColor = colors.bgBase,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The saveable holder keys the active tab's sub-tree so its
            // rememberSaveable state survives switching tabs.
            stateHolder.SaveableStateProvider(key = selection.value) {
                tabContent(tabs, selection)
            }
            // Banner overlays the top of the body.
            Box(modifier = Modifier.align(Alignment.TopCenter)) { banner() }
        }
    }
}
