/*
 * Sorts URLs into INTERNAL, EXTERNAL or BLOCKED. Only HTTPS to the trusted host is INTERNAL, and
 * isTrustedOrigin reuses the same test.
 */
package ru.privarel.map

import java.net.URI
import java.util.Locale

internal object UrlPolicy {
    const val START_URL = "https://maps.service.example/"
    const val TRUSTED_ORIGIN = "https://maps.service.example"

    const val TRUSTED_HOST = "maps.service.example"

    private val externalSchemes = setOf("http", "https", "mailto", "tel", "geo")

    enum class Destination {
        INTERNAL,
        EXTERNAL,
        BLOCKED
    }

    fun classify(rawUrl: String): Destination {
        // Unparsable input and relative references without a scheme are both BLOCKED.
        val uri = runCatching { URI(rawUrl) }.getOrElse { return Destination.BLOCKED }
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return Destination.BLOCKED
        val internal = scheme == "https" &&
            uri.host.equals(TRUSTED_HOST, ignoreCase = true) &&
            uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443)

        return when {
            internal -> Destination.INTERNAL
            scheme in externalSchemes -> Destination.EXTERNAL
            else -> Destination.BLOCKED
        }
    }

    /**
     * A bare origin with no path, such as TRUSTED_ORIGIN, still classifies as INTERNAL.
     */
    fun isTrustedOrigin(origin: String): Boolean = classify(origin) == Destination.INTERNAL
}
