/*
 * Stand-in for Play services' fused location provider, a host program on the phone that
 * Robolectric does not have. Only the members TrackRecordingService calls; the fixes come from the
 * platform LocationManager's GPS provider, so a run feeds them the way a device does.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext.getSystemService(LocationManager::class.java))
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float,
) {
    class Builder(private val intervalMillis: Long) {
        private var priority = Priority.PRIORITY_HIGH_ACCURACY
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setPriority(value: Int) = apply { priority = value }
        fun setMinUpdateIntervalMillis(value: Long) = apply { minUpdateIntervalMillis = value }
        fun setMinUpdateDistanceMeters(value: Float) = apply { minUpdateDistanceMeters = value }
        /** Fixes are never batched here, so the delay has nothing to change. */
        fun setMaxUpdateDelayMillis(value: Long) = apply { }
        fun setWaitForAccurateLocation(value: Boolean) = apply { }
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient internal constructor(private val locationManager: LocationManager) {
    private val listeners = HashMap<LocationCallback, LocationListener>()

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper,
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
    }
}
