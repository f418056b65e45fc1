/*
 * Cancels a background job when a broadcast carries its id in the work_id extra, then logs the
 * request.
 */
package ru.privarel.map.cache

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import java.util.UUID
import ru.privarel.map.MapCacheDebug

class OfflineRegionDownloadCancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing or malformed id becomes null, and the receiver returns without cancelling
        // anything.
        val workId = intent.getStringExtra(EXTRA_WORK_ID)
            ?.let { id -> runCatching { UUID.fromString(id) }.getOrNull() }
            ?: return
        WorkManager.getInstance(context).cancelWorkById(workId)
        MapCacheDebug.log("REGION DOWNLOAD CANCEL REQUEST work_id=$workId")
    }

    companion object {
        const val EXTRA_WORK_ID = "work_id"
    }
}
