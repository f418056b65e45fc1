/*
 * Robolectric checks on a freshly set-up MainActivity: the WebView loads the start URL with
 * JavaScript and DOM storage enabled, and routeNavigation handles three kinds of URI differently.
 */
package ru.privarel.map

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndLoadsTheStartUrl() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertEquals(UrlPolicy.START_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
    }

    @Test
    fun routesInternalExternalAndBlockedUrlsEachTheirWay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // false means the WebView keeps this https link itself, and no activity is started.
        assertFalse(activity.routeNavigation(Uri.parse("https://maps.service.example/tracks")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A mailto link returns true and is handed to the system as an ACTION_VIEW intent carrying
        // the same URI.
        assertTrue(activity.routeNavigation(Uri.parse("mailto:team@example.org")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("mailto:team@example.org", started.dataString)

        // A javascript: URI is also consumed, but it starts nothing and only shows the
        // blocked-link toast.
        assertTrue(activity.routeNavigation(Uri.parse("javascript:alert(1)")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.blocked_link), ShadowToast.getTextOfLatestToast())
    }
}
