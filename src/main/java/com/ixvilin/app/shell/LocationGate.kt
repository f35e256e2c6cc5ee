package com.ixvilin.app.shell

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The "allow location" gate that sits in front of the Map tab.
 */
object LocationGate {
    /**
     * The permissions the gate requests, fine first, then coarse.
     * A grant of either one satisfies the gate.
     */
    val permissions: Array<String> = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** True when at least one of [permissions] is granted. */
    fun isGranted(context: Context): Boolean =
        permissions.any {
            // Either grant counts, so approximate location alone opens the gate.
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Whether the system permission dialog may still be shown.
     *
     * True without an Activity to ask; otherwise true if the system wants a
     * rationale shown for any of [permissions].
     */
    fun canAskAgain(context: Context): Boolean {
        // Without an Activity the rationale can't be queried, so the dialog is assumed still
        // showable.
        val activity = context as? Activity ?: return true
        // The rationale check is also false before the first request, so false does not by itself
        // mean the user refused for good.
        return permissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
    }

    /** Opens this app's system settings page, where location can be switched on. */
    fun openAppSettings(context: Context): Result<Unit> =
        runCatching {
            // NEW_TASK is required when the context is not an Activity. A launch failure such as a
            // missing settings screen comes back as a failed Result instead of being thrown.
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }

    const val title = "The map needs your location"
    const val body =
        "Blocks are claimed by running their edge, so IXVILIN has to see where " +
            "you are. Without it the map stays empty and a run cannot start."
    const val action = "Allow location"
    const val deniedBody =
        "This is why there is no map here: location is switched off for IXVILIN, " +
            "so it cannot see which blocks you are near or record a run. " +
            "Android will not ask again — switch it on in " +
            "Settings → Permissions → Location, then come back to this tab."
    const val settingsAction = "Open settings"
}
