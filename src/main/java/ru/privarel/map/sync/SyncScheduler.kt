/*
 * Schedules TrackSyncWorker through WorkManager in two unique chains, both tagged alike and both
 * requiring a connected network. enqueue runs a single immediate sync, optionally pinned to an
 * expected owner id. ensurePeriodic installs a recurring sync every 15 minutes.
 */
package ru.privarel.map.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val UNIQUE_NOW = "track-sync-now"
    private const val UNIQUE_PERIODIC = "track-sync-periodic"
    private const val TAG = "track-sync"
    private val networkConstraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun enqueue(context: Context, expectedOwnerUserId: Long? = null) {
        val request = OneTimeWorkRequestBuilder<TrackSyncWorker>()
            .setConstraints(networkConstraints)
            .addTag(TAG)
            .apply {
                // With no id the request carries no input data, and the worker then skips its
                // owner check.
                if (expectedOwnerUserId != null) {
                    setInputData(
                        workDataOf(
                            TrackSyncWorker.KEY_EXPECTED_OWNER_USER_ID to expectedOwnerUserId,
                        )
                    )
                }
            }
            .build()
        // REPLACE cancels any pending or running immediate sync, so only the latest request and
        // its owner id run.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(UNIQUE_NOW, ExistingWorkPolicy.REPLACE, request)
    }

    fun ensurePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<TrackSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraints)
            .addTag(TAG)
            .build()
        // KEEP leaves an existing periodic chain untouched, so repeated calls do not reset its
        // schedule.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
    }
}
