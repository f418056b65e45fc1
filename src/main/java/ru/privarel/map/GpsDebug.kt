/*
 * Writes one Logcat line for each location fix, tagged PRIVAREL_GPS_DEBUG. The line holds the
 * fix's provider, accuracy, age, coordinates and the accept or reject verdict the caller passes
 * in. Nothing is logged unless the app is debuggable.
 */
package ru.privarel.map

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.location.Location
import android.util.Log

/**
 * Logs every fix the recording service receives with its verdict, in debuggable builds only.
 */
internal class GpsDebug(context: Context) {
    /**
     * Read once at construction. When the bit is clear, received() returns before building any
     * string.
     */
    private val enabled = (context.applicationInfo.flags and FLAG_DEBUGGABLE) != 0

    fun received(location: Location, accepted: Boolean, reason: String) {
        if (!enabled) return
        Log.i(
            TAG,
            "source=native provider=${location.provider} " +
                "accuracy=${if (location.hasAccuracy()) location.accuracy else null} " +
                "age_ms=${System.currentTimeMillis() - location.time} " +
                "latitude=${location.latitude} longitude=${location.longitude} " +
                "timestamp=${location.time} accepted=$accepted reason=$reason",
        )
    }

    companion object {
        const val TAG = "PRIVAREL_GPS_DEBUG"
    }
}
