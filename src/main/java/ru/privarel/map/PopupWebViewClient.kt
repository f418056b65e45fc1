package ru.privarel.map

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(
    private val activity: MainActivity,
    private val popup: WebView
) : WebViewClient() {
    /**
     * Returning true keeps the popup from ever loading the URL itself; every navigation here
     * closes it.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url: Uri = request.url
        val handled = activity.routeNavigation(url)
        if (!handled) activity.webView.loadUrl(request.url.toString())
        activity.destroyPopup(popup)
        return true
    }
}
