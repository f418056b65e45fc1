/*
 * Sends each popup navigation to the activity router or, if the router does not handle it, to the
 * main web view, then destroys the popup.
 */
package ru.privarel.map

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(
    private val activity: MainActivity,
    private val popup: WebView
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val handled = activity.routeNavigation(request.url)
        if (!handled) activity.webView.loadUrl(request.url.toString())
        activity.destroyPopup(popup)
        // Returning true stops the popup itself from loading the URL.
        return true
    }
}
