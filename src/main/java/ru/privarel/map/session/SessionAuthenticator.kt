/*
 * Checks the stored session by requesting the current user from the server, then moves the session
 * store into a verified, unauthorized or network-unavailable state. The method returns true only
 * after the user is verified.
 */
package ru.privarel.map.session

import java.util.concurrent.CancellationException
import ru.privarel.map.NativeAuthDebug
import ru.privarel.map.OfflineDebug
import ru.privarel.map.network.ApiHttpException
import ru.privarel.map.network.TrackApi

/** Проверка нативной сессии запросом текущего пользователя. */
internal class SessionAuthenticator(
	private val api: TrackApi,
	private val sessionStore: SessionStore,
) {
	suspend fun refresh(): Boolean {
		NativeAuthDebug.log("native auth refresh started")
		sessionStore.checking()
		return try {
			val user = api.currentUser()
			sessionStore.verified(user)
			NativeAuthDebug.log("user authenticated=true")
			OfflineDebug.log("SERVER_AVAILABLE=true")
			true
		} catch (error: ApiHttpException) {
			// A 401 means the server answered but rejected the session, so the server counts as
			// reachable. Any other status is recorded as the network being unavailable, with the
			// exception message as the reason.
			val unauthorized = error.statusCode == 401
			if (unauthorized) {
				sessionStore.unauthorized()
				NativeAuthDebug.log("user authenticated=false status=401")
				OfflineDebug.log("SERVER_AVAILABLE=true")
			} else {
				sessionStore.networkUnavailable(error.message.orEmpty())
				NativeAuthDebug.log("user authenticated=false status=${error.statusCode}")
				OfflineDebug.log("SERVER_AVAILABLE=false status=${error.statusCode}")
			}
			false
		} catch (cancellation: CancellationException) {
			throw cancellation
		} catch (error: Exception) {
			sessionStore.networkUnavailable(error.message.orEmpty())
			NativeAuthDebug.log("user authenticated=false transport error=${error::class.java.simpleName}")
			OfflineDebug.log("SERVER_AVAILABLE=false error=${error::class.java.simpleName}")
			false
		}
	}
}
