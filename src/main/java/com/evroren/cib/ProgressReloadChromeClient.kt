package com.evroren.cib

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * The first progress update loads the stored URL in whichever view reports it; later ones don't.
 */
class ProgressReloadChromeClient(private val url: String) : WebChromeClient() {

    private var loaded = false

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (!loaded) {
            loaded = true
            view?.loadUrl(url)
        }
    }
}
