/*
 * Runs one sync pass. It confirms that some session exists, asks the server who the user is, and
 * records that user as verified. It then queues finished tracks and synchronizes them for that
 * owner. Outcomes map to WorkManager results: a missing session, 5xx, 429, network errors and
 * other exceptions retry. An owner mismatch or any other HTTP error fails, and a 401 clears both
 * session stores and ends as success.
 */
package ru.privarel.map.sync

import android.content.Context
import android.webkit.CookieManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import ru.privarel.map.NativeAuthDebug
import ru.privarel.map.OfflineDebug
import ru.privarel.map.SyncDebug
import ru.privarel.map.UrlPolicy
import ru.privarel.map.privaRelApplication
import ru.privarel.map.network.ApiHttpException

class TrackSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val application = applicationContext.privaRelApplication
        val secureSessionExists = application.nativeSessionStore.hasSession()
        val webSessionExists =
            !CookieManager.getInstance().getCookie(UrlPolicy.START_URL).isNullOrBlank()
        SyncDebug.log(
            "worker started attempt=$runAttemptCount " +
                "secure_session_exists=$secureSessionExists " +
                "web_session_exists=$webSessionExists",
        )
        // Either a native session or a cookie for the start URL is enough to attempt the request.
        if (!secureSessionExists && !webSessionExists) {
            NativeAuthDebug.log("native sync deferred: cookie exists=false")
            SyncDebug.log("error authorization_session_missing")
            return Result.retry()
        }
        return try {
            val currentUser = application.api.currentUser()
            // Long.MIN_VALUE marks absent input, since SyncScheduler sets this key only when an
            // owner id is given.
            val expectedOwnerUserId = inputData.getLong(KEY_EXPECTED_OWNER_USER_ID, NO_EXPECTED_OWNER)
                .takeIf { it != NO_EXPECTED_OWNER }
            // Stops before saving anything if the server user differs from the one the job was
            // queued for. For example, expected 7 with the server reporting 9 returns failure.
            if (expectedOwnerUserId != null && expectedOwnerUserId != currentUser.id) {
                SyncDebug.log(
                    "error owner_mismatch expected_owner=$expectedOwnerUserId " +
                        "server_owner=${currentUser.id}",
                )
                return Result.failure()
            }
            // Verification comes before the repository calls, so the owner id used below is the
            // one the server confirmed.
            application.sessionStore.verified(currentUser)
            application.nativeSessionStore.bindOwner(currentUser.id)

            val repository = application.repository
            repository.queueFinishedTracksForSync(currentUser.id)
            repository.synchronize(currentUser.id, application.api)
            SyncDebug.log("worker response=success owner_verified=true")
            OfflineDebug.log("TRACK_SYNC_COMPLETE owner_verified=true")
            Result.success()
        } catch (error: ApiHttpException) {
            SyncDebug.log("error http_status=${error.statusCode}")
            when {
                // Reported as success so WorkManager does not retry; the cleared stores record the
                // sign-out.
                error.statusCode == 401 -> {
                    application.nativeSessionStore.clear()
                    application.sessionStore.unauthorized()
                    Result.success()
                }
                error.statusCode >= 500 || error.statusCode == 429 -> Result.retry()
                else -> Result.failure()
            }
        } catch (error: IOException) {
            SyncDebug.log("error network=${error::class.java.simpleName}")
            Result.retry()
        } catch (error: Exception) {
            SyncDebug.log("error type=${error::class.java.simpleName}")
            Result.retry()
        }
    }

    companion object {
        const val KEY_EXPECTED_OWNER_USER_ID = "expected_owner_user_id"
        private const val NO_EXPECTED_OWNER = Long.MIN_VALUE
    }
}
