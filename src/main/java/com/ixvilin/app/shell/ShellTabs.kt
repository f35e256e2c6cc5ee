package com.ixvilin.app.shell

import androidx.compose.runtime.Composable

/** The four tab screens shown by the shell. */
data class ShellTabs(
    val map: @Composable () -> Unit,
    val squad: @Composable () -> Unit,
    val runs: @Composable () -> Unit,
    val profile: @Composable () -> Unit,
)
