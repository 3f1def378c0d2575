/*
 * Hides the given progress bar once a page reports at least 85% loaded; this client never shows it
 * again.
 */
package com.caldavia.catalog

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

/**
 * WebChromeClient for trailer pages. Hides the progress bar once the page
 * has mostly loaded (85%).
 */
class TrailerChromeClient(
    private val progressBar: ProgressBar
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (newProgress >= 85) progressBar.visibility = View.GONE
    }
}
