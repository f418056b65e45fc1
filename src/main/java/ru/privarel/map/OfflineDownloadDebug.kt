/*
 * Logs offline download messages only when the given context's app is debuggable.
 */
package ru.privarel.map

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.util.Log

internal object OfflineDownloadDebug {
    const val TAG = "PRIVAREL_OFFLINE_DOWNLOAD_DEBUG"

    fun log(context: Context, message: String) {
        // There is no cached flag or initialize call, because each call rereads the flag.
        if ((context.applicationInfo.flags and FLAG_DEBUGGABLE) != 0) {
            Log.i(TAG, message)
        }
    }
}
