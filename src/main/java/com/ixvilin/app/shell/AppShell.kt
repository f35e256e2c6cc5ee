/*
 * Builds the app's tabbed frame, with a bottom bar of one item per Tab above a body that shows the
 * selected tab's screen from ShellTabs. A single saved selection state is the source of truth: bar
 * clicks write it directly, and a request left on the TabRouter is copied into it and then
 * cleared. The selection also keys a saveable state holder, so each tab keeps its own saved UI
 * state while the user switches away and back.
 */
package com.ixvilin.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text
import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType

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
    // Read once per composition and passed down so the bar and the item colors use the same
    // palette.
    val colors = IxvilinTheme.colors

    // Currently selected tab, saved across recreation.
    val selection = rememberSaveable { mutableStateOf(Tab.Map) }

    // Switch to a tab requested through the router, then clear the request.
    val requested = router.requested
    // Keyed on the request value. Clearing it changes the key to null, so the effect runs once
    // more, finds null and does nothing. Because the request returns to null, a later request for
    // the same tab is seen as a change again.
    LaunchedEffect(requested) {
        val req = router.requested
        if (req != null) {
            selection.value = req
            router.requested = null
        }
    }

    // Keeps saved state per key. Here the keys are Tab values, so each tab has one slot.
    val stateHolder = rememberSaveableStateHolder()

    Scaffold(
        bottomBar = {
            Column(
                Modifier
                    .background(colors.bgSurface)
                    .navigationBarsPadding(),
            ) {
            // Insets are zeroed because the enclosing Column already applies
            // navigationBarsPadding. Keeping the defaults would pad for the system bar twice.
            NavigationBar(
                modifier = Modifier.height(IxvilinMetrics.tabBarHeight),
                containerColor = colors.bgSurface,
                windowInsets = androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0),
            ) {
                // Declared as a RowScope extension so its NavigationBarItem calls run inside the
                // bar's row.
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
                // When the selection changes, the holder saves the state of the old tab's sub-tree
                // under its key and restores the new tab's state if it has any.
                tabContent(tabs, selection)
            }
            // Banner overlays the top of the body.
            Box(modifier = Modifier.align(Alignment.TopCenter)) { banner() }
        }
    }
}

/** One bar item per tab; the Squad item carries [squadBadge] when it is above zero. */
@Composable
private fun RowScope.navigationBarItems(
    selection: MutableState<Tab>,
    colors: IxvilinColors,
    squadBadge: Int,
) {
    // Items appear in the declaration order of the Tab enum.
    Tab.entries.forEach { tab ->
        NavigationBarItem(
            selected = selection.value == tab,
            onClick = { selection.value = tab },
            icon = {
                val icon = when (tab) {
                    // This when is exhaustive over Tab, so adding a tab means adding a branch here
                    // and in tabContent. For example, a squadBadge of 3 shows "3" on Squad only,
                    // while 0 or any negative value shows no badge.
                    Tab.Map -> Icons.Filled.Map
                    Tab.Squad -> Icons.Filled.Groups
                    Tab.Runs -> Icons.AutoMirrored.Filled.DirectionsRun
                    Tab.Profile -> Icons.Filled.Person
                }
                BadgedBox(badge = {
                    if (tab == Tab.Squad && squadBadge > 0) Badge { Text(squadBadge.toString()) }
                }) { Icon(icon, contentDescription = null) }
            },
            label = { Text(tab.title, style = IxvilinType.labelMicro) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = colors.brandOnSurface,
                selectedTextColor = colors.brandOnSurface,
                indicatorColor = colors.brandWash,
                unselectedIconColor = colors.textTertiary,
                unselectedTextColor = colors.textTertiary,
            ),
        )
    }
}

/** The selected tab's screen. */
@Composable
private fun tabContent(tabs: ShellTabs, selection: MutableState<Tab>) {
    // Only the selected tab's lambda is composed. The other tabs leave the composition and keep
    // only what the state holder saved.
    when (selection.value) {
        Tab.Map -> tabs.map()
        Tab.Squad -> tabs.squad()
        Tab.Runs -> tabs.runs()
        Tab.Profile -> tabs.profile()
    }
}
