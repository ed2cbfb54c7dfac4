/*
 * Runs the popup WebViews that MainActivity creates in onCreateWindow. A link ending in .pdf is
 * handed to an external viewer through ACTION_VIEW and never loads in the popup. For other
 * navigations it shows the activity's loading image in place of the main WebView until
 * onPageFinished swaps them back.
 */
package com.evroren.cib

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

class PdfOpeningWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        Log.e("test", "window onPageFinished $url")
    }

    /**
     * The visibility changes target the activity's main WebView and loading image, not the popup
     * view passed in as view.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.e("test", "window onPageFinished $url")
        activity.findViewById<AppCompatImageView>(R.id.loadingImage).visibility =
            View.GONE
        activity.findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.e("WEBVIEW_PAGESTARTED", url.toString())
        super.onPageStarted(view, url, favicon)
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Log.e("WEBVIEW_shouldOverri2", url)

        // A .pdf link is handed to any app that can view it; with none, a toast says so.
        return if (url.endsWith(".pdf")) {

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, "No app can open this PDF", Toast.LENGTH_SHORT).show()
            }

            // True in both outcomes, so the popup never loads the PDF itself.
            true
        } else {
            // Other URLs load in the popup (false) while the main view stays hidden behind the
            // loading image.
            activity.findViewById<AppCompatImageView>(R.id.loadingImage).visibility =
                View.VISIBLE
            activity.findViewById<WebView>(R.id.webView).visibility = View.GONE
            false
        }
    }

}
