/*
 * Logs events under one tag, but only once initialize has found the app debuggable.
 */
package ru.privarel.map

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.util.Log

internal object RecDebug {
    const val TAG = "PRIVAREL_REC_DEBUG"

    /**
     * Volatile, so a flag set by initialize is seen by log calls on other threads.
     */
    @Volatile
    private var enabled = false

    fun initialize(context: Context) {
        enabled = (context.applicationInfo.flags and FLAG_DEBUGGABLE) != 0
    }

    fun log(event: String) {
        if (enabled) {
            Log.i(TAG, event)
        }
    }
}
