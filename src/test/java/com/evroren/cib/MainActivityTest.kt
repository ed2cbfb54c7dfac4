package com.evroren.cib

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    /** Starts MainActivity from the launcher intent, then lets the device check answer. */
    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val before = Thread.getAllStackTraces().keys
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_UNKNOWN
        override fun getDescription() = description
    }

    @Test
    fun launch_showsTitleLoadsLoginAndHidesSplash() {
        launch()
        assertEquals("EVROREN\nCORPORATE\nBANKING", activity.findViewById<android.widget.TextView>(R.id.titleText).text.toString().trim())
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/corporate/login?source=mobileapp"))
        assertTrue(webView.settings.javaScriptEnabled)
        val loading = activity.findViewById<View>(R.id.loadingImage)
        assertTrue(loading.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null)
        assertEquals(View.VISIBLE, visibility(R.id.splashLayout))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(View.GONE, visibility(R.id.splashLayout))
        assertEquals(View.GONE, visibility(R.id.errorView))
    }
}
