/*
 * Logs map cache messages under one tag, but only once initialize has found the app debuggable.
 */
package ru.privarel.map

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.util.Log

internal object MapCacheDebug {
    const val TAG = "PRIVAREL_MAP_CACHE_DEBUG"

    /**
     * Volatile, so a flag set by initialize is seen by log calls on other threads.
     */
    @Volatile
    private var enabled = false

    fun initialize(context: Context) {
        enabled = (context.applicationInfo.flags and FLAG_DEBUGGABLE) != 0
    }

    fun log(message: String) {
        if (enabled) {
            Log.i(TAG, message)
        }
    }
}
