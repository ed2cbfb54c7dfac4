package com.evroren.cib

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Every progress update loads the stored URL again in whichever view reports it.
 */
class ProgressReloadChromeClient(private val url: String) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        view?.loadUrl(url)
    }
}
