/*
 * Holds fixed run detail text and builds the environment details for the diagnostics export.
 */
package com.ixvilin.app.runs

import android.os.Build

/** User-facing copy for the run detail screen. */
object RunDetailCopy {
    const val recovered = "Android stopped this run while it was recording. " +
        "What reached the phone's storage was saved and uploaded."

    /**
     * Reads the OS release, API level, manufacturer and model from Build on each call; the app
     * version string is fixed.
     */
    fun environment() = RunDiagnosticsExport.Environment(
        appVersion = "0.1.0 (1)",
        osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
    )
}
