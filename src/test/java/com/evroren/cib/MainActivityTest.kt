/*
 * Drives MainActivity under Robolectric through its launch, device check, WebView callbacks,
 * downloads, back handling and permission results, and asserts on what the user would see. Each
 * test calls launch first, which builds the activity from the app's launcher intent, waits for
 * threads spawned during setup and drains the main looper, so later assertions see the state the
 * device check left behind. The WebView's clients are read back from its shadow and called
 * directly with fake requests and errors in place of real page loads. Visibility of the splash,
 * loading, error and offline views is checked alongside logs, toasts, started intents, download
 * requests and notifications.
 */
package com.evroren.cib

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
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

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Set by launch; every test must call launch before touching this or the getters below.
     */
    private lateinit var activity: MainActivity
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    /**
     * Read through the shadow on each access, so a call sees whichever client the activity has
     * installed at that moment.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    /** Starts MainActivity from the launcher intent, then lets the device check answer. */
    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Snapshots live threads so only those started during setup are joined. A Thread created
        // without a name gets a default name starting with Thread-, which is how the check thread
        // is picked out. Each join waits at most 5000 ms.
        val before = Thread.getAllStackTraces().keys
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }
        // Runs whatever the background thread posted to the main thread, so the view changes it
        // triggers are applied before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The error code is fixed at ERROR_UNKNOWN, so only the description text can steer which view
     * the activity shows.
     */
    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_UNKNOWN
        override fun getDescription() = description
    }

    /**
     * Only isForMainFrame varies. An error on a subresource, such as this image URL with mainFrame
     * false, must leave the page shown.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://bank.example/logo.png")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launch_showsTitleLoadsLoginAndHidesSplash() {
        launch()
        // The title spans three lines; trim drops any whitespace around the layout text.
        assertEquals("EVROREN\nCORPORATE\nBANKING", activity.findViewById<android.widget.TextView>(R.id.titleText).text.toString().trim())
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/corporate/login?source=mobileapp"))
        assertTrue(webView.settings.javaScriptEnabled)
        val loading = activity.findViewById<View>(R.id.loadingImage)
        // A non-null Glide view-target tag shows that an image load into the loading view was
        // started.
        assertTrue(loading.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null)
        assertEquals(View.VISIBLE, visibility(R.id.splashLayout))
        // Advancing the main looper clock by 3000 ms runs the delayed tasks due by then, and these
        // must include hiding the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(View.GONE, visibility(R.id.splashLayout))
        assertEquals(View.GONE, visibility(R.id.errorView))
    }

    @Test
    fun deviceCheck_rootedDeviceShowsErrorViewUntilLoginIsAllowed() {
        // A tag string containing test-keys counts as a root sign, so the error view is shown
        // instead of the login page.
        ShadowBuild.setTags("release-keys,test-keys")
        launch()
        assertEquals(View.VISIBLE, visibility(R.id.errorView))
        val login = shadowOf(webView).lastLoadedUrl
        // Loading a blank page first proves that setLoginVisible(true) itself loads the login URL
        // again, rather than the URL merely being left over.
        webView.loadUrl("about:blank")
        activity.setLoginVisible(true)
        assertEquals(View.GONE, visibility(R.id.errorView))
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun navigation_hidesPageUntilFinishedAndLogsConsole() {
        launch()
        // Returning false lets the WebView load the page itself. While it loads, the spinner shows
        // and the WebView stays hidden until onPageFinished.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://bank.example/accounts"))
        assertEquals(View.VISIBLE, visibility(R.id.loadingImage))
        assertEquals(View.GONE, visibility(R.id.webView))
        client.onPageFinished(webView, "https://bank.example/accounts")
        assertEquals(View.GONE, visibility(R.id.loadingImage))
        assertEquals(View.VISIBLE, visibility(R.id.webView))
        chrome.onConsoleMessage(ConsoleMessage("hello", "page.js", 1, ConsoleMessage.MessageLevel.LOG))
        // The tag includes the trailing colon, and the console text is logged unchanged.
        assertEquals("hello", ShadowLog.getLogsForTag("WEBVIEW:").last().msg)
    }

    @Test
    fun loadErrors_showOfflineOrErrorView() {
        launch()
        // A subframe failure is ignored: the page stays visible and no error view appears.
        client.onReceivedError(webView, request(false), error("net::ERR_NAME_NOT_RESOLVED"))
        assertEquals(View.VISIBLE, visibility(R.id.webView))
        assertEquals(View.GONE, visibility(R.id.errorView))
        // A main-frame failure with any other description shows the generic error view, not the
        // offline one.
        client.onReceivedError(webView, request(true), error("net::ERR_NAME_NOT_RESOLVED"))
        assertEquals(View.VISIBLE, visibility(R.id.errorView))
        assertEquals(View.GONE, visibility(R.id.offlineView))
        // ERR_INTERNET_DISCONNECTED in the description selects the offline view and hides the
        // page.
        client.onReceivedError(webView, request(true), error("net::ERR_INTERNET_DISCONNECTED"))
        assertEquals(View.VISIBLE, visibility(R.id.offlineView))
        assertEquals(View.GONE, visibility(R.id.webView))
    }

    @Test
    fun sslError_isLogged() {
        launch()
        var cancelled = false
        // The fake handler records cancel. With a null SslError the logged message is the text
        // null, and the load is cancelled.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertEquals("null", ShadowLog.getLogsForTag("ssl_error").single().msg)
        assertTrue(cancelled)
    }

    @Test
    fun pdfLink_reloadsOnProgress() {
        launch()
        // A pdf URL is taken over by the app (true) instead of being loaded normally.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://bank.example/statement.pdf"))
        assertTrue(chrome is ProgressReloadChromeClient)
        // After the override, a progress callback leaves the pdf URL as the last one loaded. Once
        // another page has been loaded, a progress callback does not bring the pdf back.
        chrome.onProgressChanged(webView, 10)
        assertEquals("https://bank.example/statement.pdf", shadowOf(webView).lastLoadedUrl)
        webView.loadUrl("https://bank.example/accounts")
        chrome.onProgressChanged(webView, 10)
        assertEquals("https://bank.example/accounts", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun popup_getsChildViewThatOpensPdfOutside() {
        launch()
        val transport = webView.WebViewTransport()
        // The message carries the transport that onCreateWindow fills with the popup WebView.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        // The popup is added as the last child of the main WebView and is the same instance handed
        // back through the transport.
        val child = webView.getChildAt(webView.childCount - 1) as WebView
        assertSame(child, transport.webView)
        assertTrue(child.settings.javaScriptEnabled)
        // The cast fails the test unless the popup uses PdfOpeningWebViewClient.
        val popupClient = shadowOf(child).webViewClient as PdfOpeningWebViewClient
        assertTrue(popupClient.shouldOverrideUrlLoading(child, "https://bank.example/advice.pdf"))
        // A pdf link in the popup goes to another app as an ACTION_VIEW intent with the link as
        // its data.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://bank.example/advice.pdf", started.dataString)
        // With checkActivities on, Robolectric throws ActivityNotFoundException for unresolvable
        // intents, so the second pdf link reaches the client's fallback toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(popupClient.shouldOverrideUrlLoading(child, "https://bank.example/advice.pdf"))
        assertEquals("No app can open this PDF", ShadowToast.getTextOfLatestToast())
        // Other links load inside the popup, and the main spinner shows until the popup's
        // onPageFinished hides it.
        assertFalse(popupClient.shouldOverrideUrlLoading(child, "https://bank.example/page"))
        assertEquals(View.VISIBLE, visibility(R.id.loadingImage))
        popupClient.onPageFinished(child, "https://bank.example/page")
        assertEquals(View.GONE, visibility(R.id.loadingImage))
    }

    @Test
    fun httpDownload_enqueuesRequestWithSession() {
        launch()
        val url = "https://bank.example/files/report.csv"
        CookieManager.getInstance().setCookie(url, "sid=42")
        // The arguments are url, user agent, content disposition, mime type and length. The
        // request title comes from the filename in the content disposition, and the cookie set
        // above must be carried as a header.
        shadowOf(webView).downloadListener.onDownloadStart(url, "Agent/1", "attachment; filename=report.csv", "text/csv", 3)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("report.csv", request.title)
        // Header names are matched exactly: lower-case cookie and User-Agent.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("sid=42", headers["cookie"])
        assertEquals("Agent/1", headers["User-Agent"])
    }

    @Test
    fun dataDownload_savesFileAndNotifies() {
        // Pointing shadow external storage at the parent of the public downloads folder makes the
        // app's writes land in the folder this test lists.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        launch()
        val text = "statement"
        val listener = shadowOf(webView).downloadListener
        // A base64 data URL is decoded and written straight to disk rather than enqueued. The file
        // name is digits followed by .pdf for this mime type.
        listener.onDownloadStart("data:application/pdf;base64," + Base64.encodeToString(text.toByteArray(), 0), "", "", "", 0)
        val saved = downloads.listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("\\d+\\.pdf")))
        assertEquals(text, saved.readText())
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Download Complete", shadowOf(notification).contentTitle)
        val view = shadowOf(notification.contentIntent).savedIntent
        // Tapping the notification opens the saved file through a content URI under the provider's
        // downloads path.
        assertEquals("content://com.evroren.cib.provider/downloads/" + saved.name, view.dataString)
        assertEquals("File Downloaded", ShadowToast.getTextOfLatestToast())

        // A mime type containing a path segment is rejected with the error toast, and no file is
        // written.
        listener.onDownloadStart("data:image/../png;base64,AAAA", "", "", "", 0)
        assertEquals("error occurs", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(saved), downloads.listFiles()!!.toList())

        // A data URL without base64 is percent-decoded and saved as a second file.
        listener.onDownloadStart("data:,Hello%2C%20World", "", "", "", 0)
        assertEquals("Hello, World", (downloads.listFiles()!!.toSet() - saved).single().readText())
        // A base64 payload that cannot be decoded also ends in the error toast.
        listener.onDownloadStart("data:application/pdf;base64,A", "", "", "", 0)
        assertEquals("error occurs", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadCompleteBroadcast_toasts() {
        launch()
        // Idling delivers the broadcast to the activity's receiver, which shows the same toast as
        // a data download.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("File Downloaded", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun back_walksHistoryThenLeaves() {
        launch()
        // While history exists, back goes one page back and keeps the activity open; only with no
        // history does back finish it.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permission_isAskedAndDenialToasts() {
        launch()
        // The storage permission is requested during launch with request code 1234.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1234, asked.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A grant shows nothing, and a denial toasts once.
        activity.onRequestPermissionsResult(1234, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(0, ShadowToast.shownToastCount())
        activity.onRequestPermissionsResult(1234, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(1, ShadowToast.shownToastCount())
        // Empty arrays, as delivered when the request is cancelled, also count as denial, raising
        // the toast count to 2.
        activity.onRequestPermissionsResult(1234, emptyArray(), intArrayOf())
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Permission Denied. This app will not work with right permission.", ShadowToast.getTextOfLatestToast())
    }
}
