/*
 * Sends any link a popup window tries to open to the activity's external URL handler, then
 * destroys the popup.
 */
package com.caldavia.catalog

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** WebViewClient for popup windows: hands the requested URL to the activity and destroys the popup. */
class ExternalUrlWebViewClient(
    private val activity: MainActivity
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView?, req: WebResourceRequest?): Boolean {
        // A missing request is still swallowed.
        val uri = req?.url ?: return true
        activity.handleCatalogExternalUrl(uri)
        v?.destroy()
        return true
    }
}
