// Stand-in for Health Connect (a device service that cannot run here): a Robolectric shadow that hands the app
// the served FakeHealthConnectClient (androidx.health.connect:connect-testing). Declared in robolectric.properties.
package com.ixvilin.stub.health

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Hands the app the device's Health Connect, a service that can't run here: Robolectric routes
 * `HealthConnectClient.getSdkStatus` / `getOrCreate` here (declared in robolectric.properties), which
 * report it present and hand out the served [FakeHealthConnectClient] (records in memory, one per
 * app instance). As on Android 14+, where Health Connect's permissions are the app's runtime
 * permissions, it reports granted the health permissions the app holds (the runner's `allow`).
 */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        val app = context.applicationContext
        if (app !== owner) {
            owner = app
            client = FakeHealthConnectClient(permissionController = FakePermissionController(grantAll = false))
        }
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        (client.permissionController as FakePermissionController).replaceGrantedPermissions(
            requested.filter { it.startsWith("android.permission.health.") && app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }.toSet(),
        )
        return client
    }

    companion object {
        private var owner: Context? = null

        /** The client handed to the current app instance. */
        lateinit var client: FakeHealthConnectClient
            private set
    }
}
