/*
 * Keeps the verified server user in private SharedPreferences and mirrors it as a StateFlow of
 * SessionSnapshot. The stored user is read once at construction to seed the flow. verified and
 * unauthorized rewrite both storage and state, while checking and networkUnavailable change only
 * the in-memory flags and keep the current user.
 */
package ru.privarel.map.session

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.privarel.map.network.ServerUser

internal class SessionStore(
    context: Context,
    private val preferences: SharedPreferences =
        context.getSharedPreferences("verified_server_user", Context.MODE_PRIVATE),
) {
    /**
     * A stored id of Long.MIN_VALUE, which is also the default when the key is absent, means no
     * user; a missing username or role falls back to an empty string.
     */
    private val initialUser = preferences.getLong(KEY_ID, NO_USER)
        .takeIf { it != NO_USER }
        ?.let { id ->
            ServerUser(
                id = id,
                username = preferences.getString(KEY_USERNAME, "") ?: "",
                role = preferences.getString(KEY_ROLE, "") ?: "",
            )
        }
    private val mutableState = MutableStateFlow(SessionSnapshot(initialUser))
    val state: StateFlow<SessionSnapshot> = mutableState.asStateFlow()
    val currentUserId: Long?
        get() = mutableState.value.user?.id

    fun checking() {
        mutableState.value = mutableState.value.copy(checking = true, transientError = null)
    }

    fun verified(user: ServerUser) {
        preferences.edit {
            putLong(KEY_ID, user.id)
            putString(KEY_USERNAME, user.username)
            putString(KEY_ROLE, user.role)
        }
        // Builds a fresh snapshot, so checking resets to false and any transient error is dropped.
        mutableState.value = SessionSnapshot(user, serverAvailable = true)
    }

    fun unauthorized() {
        preferences.edit { clear() }
        mutableState.value = SessionSnapshot(null, serverAvailable = true)
    }

    fun networkUnavailable(message: String) {
        // Copies the snapshot, so a known user stays set while the server is unreachable.
        mutableState.value = mutableState.value.copy(
            checking = false,
            transientError = message,
            serverAvailable = false,
        )
    }

    private companion object {
        const val KEY_ID = "id"
        const val KEY_USERNAME = "username"
        const val KEY_ROLE = "role"
        const val NO_USER = Long.MIN_VALUE
    }
}
