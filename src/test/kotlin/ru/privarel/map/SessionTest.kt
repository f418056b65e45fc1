/*
 * Tests the native login path through the PrivaRelNative bridge against a stub server, with the
 * Android keystore stubbed before each test. Each test launches MainActivity and reads the session
 * status line, which joins the session text and the online or offline mode label with a middle
 * dot. A login captured from the page either signs in and binds owner 1, is rejected with a
 * login-required toast, or, with the server stopped, is refused with an offline toast.
 */
package ru.privarel.map

import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.privarel.map.host.AndroidKeyStoreStub
import ru.privarel.map.host.StubServer

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var activity: MainActivity

    @Before
    fun installKeystore() {
        // Runs before every test, ahead of start().
        AndroidKeyStoreStub.install()
    }

    private fun start(): PrivaRelNativeInterface {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The same bridge object the page would call, taken from the WebView's registered
        // interfaces.
        return shadowOf(activity.findViewById<WebView>(R.id.web_view))
            .getJavascriptInterface("PrivaRelNative") as PrivaRelNativeInterface
    }

    private fun status() = activity.findViewById<TextView>(R.id.native_session_status).text.toString()

    /**
     * Status text and mode label joined by " · ", as the status view shows them.
     */
    private fun expected(status: String, mode: Int) = "$status · ${activity.getString(mode)}"

    @Test
    fun loginCapturedThroughTheBridgeSignsInAndStoresTheSession() {
        StubServer.start()
        val bridge = start()
        // Before login, with the server up, the status reads unauthorized and online.
        waitUntil { status() == expected(activity.getString(R.string.gps_session_unauthorized), R.string.online_mode) }

        bridge.captureExistingLogin("walker", "trail-2026")

        waitUntil { status() == expected(activity.getString(R.string.gps_session_signed_in, "walker"), R.string.online_mode) }
        assertTrue(activity.app.nativeSessionStore.hasSession())
        // The stub server's user for walker has id 1, which becomes both the stored owner and the
        // activity's bound owner.
        assertEquals(1L, activity.app.nativeSessionStore.ownerUserId())
        assertEquals(1L, activity.boundOwnerUserId)

        // Logout clears the stored session, and the status goes back to unauthorized.
        bridge.logoutStarted()
        waitUntil { status() == expected(activity.getString(R.string.gps_session_unauthorized), R.string.online_mode) }
        assertFalse(activity.app.nativeSessionStore.hasSession())
    }

    @Test
    fun wrongPasswordAsksToLogIn() {
        StubServer.start()
        val bridge = start()
        val unauthorized = expected(activity.getString(R.string.gps_session_unauthorized), R.string.online_mode)
        waitUntil { status() == unauthorized }
        // A rejected password leaves no session and does not change the status.
        bridge.captureExistingLogin("walker", "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.login_required) }
        assertFalse(activity.app.nativeSessionStore.hasSession())
        assertEquals(unauthorized, status())
    }

    @Test
    fun unreachableServerShowsOfflineAndRefusesLogin() {
        // With the server stopped, the status shows offline before any login is tried.
        StubServer.stop()
        val bridge = start()
        waitUntil { status() == expected(activity.getString(R.string.gps_session_offline), R.string.offline_mode) }
        bridge.captureExistingLogin("walker", "trail-2026")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.offline_login_required) }
    }
}
