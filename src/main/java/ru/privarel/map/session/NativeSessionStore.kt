/*
 * Keeps one session cookie encrypted in private preferences under an AES-GCM key held in Android
 * Keystore, together with its expiry and an optional owner user id. save encrypts a fresh cookie,
 * and cookieHeader decrypts it back into a name=value string. bindOwner and ownerUserId work only
 * while that cookie is still readable. Expired or unreadable data wipes the whole file, so reads
 * can clear state as a side effect.
 */
package ru.privarel.map.session

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import okhttp3.Cookie

/**
 * Локально хранит только session cookie (ключ защищён Android Keystore).
 */
class NativeSessionStore(
	context: Context,
	private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
	private val keyAlias: String = KEY_ALIAS,
) {
	@Synchronized
	fun save(cookie: Cookie) {
		// Any cookie that is not a non-blank, unexpired session cookie replaces the stored state
		// with nothing; an expiry equal to now counts as expired.
		if (cookie.name != SESSION_COOKIE_NAME || cookie.value.isBlank() || cookie.expiresAt <= System.currentTimeMillis()) {
			clear()
			return
		}
		try {
			val cipher = Cipher.getInstance(TRANSFORMATION)
			// Initialising without parameters lets the cipher choose a fresh IV, which is read
			// back from cipher.iv because decryption needs it.
			cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
			val plaintext = "${cookie.name}=${cookie.value}".toByteArray(Charsets.UTF_8)
			try {
				val encrypted = cipher.doFinal(plaintext)
				// The owner is dropped so that a new cookie stays unbound until bindOwner runs
				// again.
				preferences.edit()
					.putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
					.putString(KEY_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
					.putLong(KEY_EXPIRES_AT, cookie.expiresAt)
					.remove(KEY_OWNER_USER_ID)
					.apply()
			} finally {
				// Zeroes the plaintext bytes whether or not encryption succeeded.
				plaintext.fill(0)
			}
		} catch (_: Throwable) {
			// A keystore or cipher failure leaves no partial session behind.
			clear()
		}
	}

	@Synchronized
	fun bindOwner(ownerUserId: Long) {
		if (cookieHeader() != null) {
			preferences.edit().putLong(KEY_OWNER_USER_ID, ownerUserId).apply()
		}
	}

	@Synchronized
	fun cookieHeader(): String? {
		// A missing expiry reads as 0, so an empty store also ends here with null.
		val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
		if (expiresAt <= System.currentTimeMillis()) {
			clear()
			return null
		}
		return try {
			val iv = Base64.decode(preferences.getString(KEY_IV, null), Base64.NO_WRAP)
			val encrypted = Base64.decode(preferences.getString(KEY_CIPHERTEXT, null), Base64.NO_WRAP)
			val cipher = Cipher.getInstance(TRANSFORMATION)
			cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
			// A wrong key, wrong IV or altered ciphertext makes this throw. A result without the
			// cookie-name prefix becomes null without clearing the store.
			String(cipher.doFinal(encrypted), Charsets.UTF_8)
				.takeIf { it.startsWith("$SESSION_COOKIE_NAME=") }
		} catch (_: Throwable) {
			clear()
			null
		}
	}

	/**
	 * Runs a full decrypt, so it may also wipe expired or unreadable state.
	 */
	fun hasSession(): Boolean = cookieHeader() != null

	/**
	 * Long.MIN_VALUE marks a missing owner, and an owner is reported only while the session is
	 * valid.
	 */
	fun ownerUserId(): Long? = preferences.getLong(KEY_OWNER_USER_ID, NO_OWNER)
		.takeIf { it != NO_OWNER && hasSession() }

	@Synchronized
	fun clear() {
		// Removes every stored value, owner included. The keystore key itself stays and is reused
		// by later saves.
		preferences.edit().clear().apply()
	}

	private fun getOrCreateKey(): SecretKey {
		// Reuses the key under keyAlias if one exists; otherwise it creates an AES key restricted
		// to GCM without padding, which matches TRANSFORMATION.
		val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
		(keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
		val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
		generator.init(
			KeyGenParameterSpec.Builder(
				keyAlias,
				KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
			)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build(),
		)
		return generator.generateKey()
	}

	companion object {
		private const val PREFERENCES_NAME = "native_session"
		private const val KEY_ALIAS = "ai_kop_map_native_session_v1"
		private const val KEY_IV = "iv"
		private const val KEY_CIPHERTEXT = "ciphertext"
		private const val KEY_EXPIRES_AT = "expires_at"
		private const val KEY_OWNER_USER_ID = "owner_user_id"
		private const val NO_OWNER = Long.MIN_VALUE
		private const val ANDROID_KEYSTORE = "AndroidKeyStore"
		private const val TRANSFORMATION = "AES/GCM/NoPadding"
		private const val GCM_TAG_BITS = 128
		const val SESSION_COOKIE_NAME = "privarel_map_session"
	}
}
