// Stand-in for the fused location client of com.google.android.gms:play-services-location (its client
// binds to Play services, which don't exist here). A Robolectric shadow of LocationServices, declared in
// src/test/resources/robolectric.properties, hands the app a client that reads Android's LocationManager
// (GPS provider), so fixes fed through Robolectric's ShadowLocationManager.simulateLocation reach the app.
// Only the members run/LocationProvider.kt calls; the rest throw.
package com.ixvilin.stub.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @Implementation
        @JvmStatic
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = fusedClient(context)
    }
}

/** A fused client over the GPS provider: updates as they come (no interval throttling), last known fix. */
fun fusedClient(context: Context): FusedLocationProviderClient {
    val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listeners = HashMap<LocationCallback, LocationListener>()
    return Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader,
        arrayOf(FusedLocationProviderClient::class.java),
    ) { proxy, method, args ->
        val callback = args?.firstOrNull { it is LocationCallback } as LocationCallback?
        when {
            method.name == "requestLocationUpdates" && callback != null -> {
                val listener = LocationListener { fix: Location -> callback.onLocationResult(LocationResult.create(listOf(fix))) }
                listeners[callback] = listener
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, args.firstOrNull { it is Looper } as Looper? ?: Looper.getMainLooper())
                Tasks.forResult<Void>(null)
            }
            method.name == "removeLocationUpdates" && callback != null -> {
                listeners.remove(callback)?.let(manager::removeUpdates)
                Tasks.forResult<Void>(null)
            }
            method.name == "getLastLocation" -> Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
            method.name == "toString" -> "FusedLocationProviderClient(LocationManager)"
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "equals" -> args?.get(0) === proxy
            else -> throw UnsupportedOperationException("location stand-in: ${method.name}")
        }
    } as FusedLocationProviderClient
}
