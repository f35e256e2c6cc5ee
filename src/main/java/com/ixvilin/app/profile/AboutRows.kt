/*
 * Renders one link row per entry in SettingsRules.aboutLinks, each opening its URL when tapped,
 * followed by a Version row.
 */
package com.ixvilin.app.profile

import android.content.Context
import androidx.compose.runtime.Composable

internal class AboutRows(
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        for ((label, url) in SettingsRules.aboutLinks) {
            LinkRow(label, false) { openUrl(context, url) }
        }
        ValueRow("Version", SettingsRules.appVersion)
    }
}
