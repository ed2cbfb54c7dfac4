/*
 * Wraps one WebView that loads a fixed login page, switching among a splash overlay, a loading
 * image, the WebView and error or offline views as pages load or fail. onCreate builds the layout,
 * hides the splash after three seconds, calls setupWebView, registers a download-complete receiver
 * and asks for storage permission; onDestroy unregisters that receiver, so the two calls stay
 * paired. setupWebView installs the clients: popups open in child WebViews run by
 * PdfOpeningWebViewClient, and main-frame errors choose a view by error text. Downloads of data:
 * URLs are decoded and written by saveDataUrlFile with its own notification, while other URLs go
 * to DownloadManager with the page's cookies.
 */
package com.evroren.cib

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.Html
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import o1.BaseActivity
import o1.LogHelper

class MainActivity : BaseActivity() {

    /**
     * Set from the first grant result of onCreate's storage request in onRequestPermissionsResult.
     */
    private var permissionGranted: Boolean = false
    /**
     * Created in onCreate on the main thread's looper and used only to post the delayed splash
     * hide.
     */
    private var handler: Handler? = null
    /**
     * Ties onCreate's permission request to its answer; onRequestPermissionsResult ignores any
     * other code.
     */
    private val permissionRequestCode = 1234
    /**
     * Assigned in registerDownloadReceiver during onCreate; onDestroy unregisters it, and reading
     * it before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var downloadReceiver: BroadcastReceiver

    /**
     * Completion callback for the media scan in saveDataUrlFile, logging the scanned path and the
     * content URI the scanner reports.
     */
    private fun logScanResult(
        value: String?,
        uri: Uri?,
    ) {
        Log.i("ExternalStorage", "Scanned $value:")
        Log.i("ExternalStorage", "-> uri=$uri")
    }

    /**
     * Each call replaces both clients and the download listener and reloads loginUrl, so a later
     * call from showLoginPage also undoes a chrome client swapped in by a PDF link.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(loginUrl: String) {

        findViewById<WebView>(R.id.webView)?.setInitialScale(1)


        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val message = consoleMessage?.message()
                Log.e("WEBVIEW:", message!!)
                return super.onConsoleMessage(consoleMessage)
            }

            // Reached for window.open and target=_blank because multiple windows are enabled
            // below. A new WebView is added as a child of the requesting view, passed back through
            // the WebViewTransport in resultMsg, and sendToTarget lets the engine load the popup
            // into it; returning true says a window was supplied.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                val newWebView = WebView(this@MainActivity)
                newWebView.settings.javaScriptEnabled = true
                view.addView(newWebView)
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = newWebView

                // Popups get PdfOpeningWebViewClient, so a .pdf link there goes to an external
                // viewer rather than through the swap the main client uses.
                newWebView.webViewClient =  PdfOpeningWebViewClient(this@MainActivity)
                resultMsg.sendToTarget()
                return true
            }
        }

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                Log.e("test", "window onPageFinished $url")
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.e("test", "window onPageFinished $url")
                // Undoes what shouldOverrideUrlLoading did when navigation began: the loading
                // image hides and the WebView shows again.
                findViewById<AppCompatImageView>(R.id.loadingImage).visibility = View.GONE
                findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.e("WEBVIEW_PAGESTARTED", url.toString())
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a failed page, not one of its images or scripts, hides it. The four listed
                // codes lead to the offline view, any other to the error view. A null error throws.
                if (request?.isForMainFrame == false) return
                // For example, a description of net::ERR_INTERNET_DISCONNECTED contains a listed
                // code and shows the offline view, while net::ERR_NAME_NOT_RESOLVED matches none
                // and shows the error view.
                if ((error?.description!!.contains("ERR_FAILED") == false) && (error.description.contains(
                        "ERR_CONNECTION_ABORTED"
                    ) == false) && (error.description.contains("ERR_INTERNET_DISCONNECTED") == false) &&
                    error.description.contains("ERR_CONNECTION_TIMED_OUT") == false
                ) {
                    // The WebView is hidden in both branches; the next onPageFinished makes it
                    // visible again.
                    findViewById<WebView>(R.id.webView)?.visibility = View.GONE
                    findViewById<View>(R.id.errorView).visibility = View.VISIBLE

                } else {

                    findViewById<WebView>(R.id.webView)?.visibility = View.GONE
                    findViewById<View>(R.id.offlineView).visibility = View.VISIBLE
                }


            }

            // Every certificate problem is logged through LogHelper and the load is cancelled; no
            // path here calls proceed.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {

                LogHelper.logger.log("ssl_error", error.toString())
                handler?.cancel()
            }

            // A URL ending in .pdf (case-sensitive, so a trailing query string or .PDF does not
            // match) is cancelled by returning true, and ProgressReloadChromeClient then loads it
            // on the view's next progress update. That swap also drops the popup handler above
            // until setupWebView runs again. Other URLs load normally (false) behind the loading
            // image.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("WEBVIEW_shouldOve", url)

                return if (url.endsWith(".pdf")) {
                    findViewById<WebView>(R.id.webView)?.webChromeClient =
                        ProgressReloadChromeClient(url)
                    true

                } else {
                    findViewById<AppCompatImageView>(R.id.loadingImage).visibility =
                        View.VISIBLE
                    findViewById<WebView>(R.id.webView).visibility = View.GONE
                    false
                }
            }
        }

        // Static setting: it applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.allowUniversalAccessFromFileURLs = false
        // Together with javaScriptCanOpenWindowsAutomatically below, this routes window.open to
        // onCreateWindow above instead of loading the popup in the same view.
        findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)
        findViewById<WebView>(R.id.webView).settings.setGeolocationDatabasePath(filesDir.path)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webView).settings.displayZoomControls = false
        findViewById<WebView>(R.id.webView).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.mediaPlaybackRequiresUserGesture = true
        findViewById<WebView>(R.id.webView).settings.pluginState = WebSettings.PluginState.ON
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        // The load starts only after clients and settings are in place, so the first page's
        // callbacks already reach them.
        findViewById<WebView>(R.id.webView).loadUrl(loginUrl)

        // data: URLs are written locally because DownloadManager.Request accepts only http and
        // https URIs and throws IllegalArgumentException for others.
        findViewById<WebView>(R.id.webView).setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->

            if (url.startsWith("data:")) {
                saveDataUrlFile(url)
            } else {

                val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(url))
                // The WebView's cookies for this URL are sent with the request so the download
                // runs in the same session as the page.
                val cookies = CookieManager.getInstance().getCookie(url)
                Toast.makeText(this@MainActivity, "Downloading..", Toast.LENGTH_SHORT).show()
                request.addRequestHeader("cookie", cookies)
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading File....")
                // guessFileName gets the same inputs both times, so the notification title and the
                // saved name match; a Content-Disposition of attachment; filename="a.pdf" gives
                // "a.pdf" for both.
                request.setTitle(
                    URLUtil.guessFileName(
                        url,
                        contentDisposition,
                        mimeType
                    )
                )
                request.allowScanningByMediaScanner()
                // The system notification stays visible while downloading and after completion.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType)
                )
                // The download id that enqueue returns is not kept; completion is reported only by
                // the receiver from registerDownloadReceiver, which toasts on each broadcast it
                // receives.
                val dm: DownloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(this@MainActivity, "Downloading File...", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Run from the delayed post in onCreate; the safe call skips the hide if the layout has no
     * splashLayout.
     */
    private fun hideSplashOverlay(mainActivity: MainActivity) {
        val overLay = mainActivity.findViewById<View>(R.id.splashLayout)
        overLay?.visibility = View.GONE
    }


    /**
     * From API 33 registerReceiver takes an export flag; RECEIVER_EXPORTED lets the completion
     * broadcast, sent by the system download service and not by this app, reach the receiver.
     */
    private fun registerDownloadReceiver() {
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctxt: Context, intent: Intent) {
                Toast.makeText(this@MainActivity, "File Downloaded", Toast.LENGTH_LONG).show()
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
    }

    /**
     * The view changes go through runOnUiThread so this override works from any thread: true
     * clears the error view and reloads the login page, false shows the error view.
     */
    override fun setLoginVisible(isSecureDevice: Boolean) {
        val runnable = if (isSecureDevice) {
            Runnable { showLoginPage(this@MainActivity) }
        } else {
            Runnable { hideLoginPage(this@MainActivity) }
        }
        runOnUiThread(runnable)
    }



    /**
     * Goes through setupWebView, so clients are reinstalled and the login URL used in onCreate
     * loads again.
     */
    private fun showLoginPage(mainActivity: MainActivity) {
        mainActivity.findViewById<View>(R.id.errorView).visibility = View.GONE
        mainActivity.setupWebView("https://cib.fincarebank.in/index.php/corporate/login?source=mobileapp")
    }

    /**
     * Only the error view is shown; the WebView keeps its page and visibility.
     */
    private fun hideLoginPage(mainActivity: MainActivity) {
        mainActivity.findViewById<View>(R.id.errorView).visibility = View.VISIBLE
    }

    /**
     * Steps back through the main WebView's history first; only when it has no back entry does the
     * activity's default handling run.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val webView: WebView = findViewById(R.id.webView)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * setContentView must come before every findViewById below, and the handler must exist before
     * the delayed post uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        handler = Handler()
        // Html.fromHtml turns the <br/> tags into line breaks, so the title spans three lines.
        findViewById<AppCompatTextView>(R.id.titleText).text = Html.fromHtml("EVROREN<br/>CORPORATE<br/>BANKING")
        Glide.with(this).load(R.drawable.demo_wait).into(findViewById<AppCompatImageView>(R.id.loadingImage))
        // The splash hides 3000 ms after onCreate whatever the state of the page load.
        handler?.postDelayed({
            hideSplashOverlay(this)
        },3000)
        // Hardware acceleration is enabled for the window before the WebView is given a hardware
        // layer.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Loads the login page at once; a later setLoginVisible(true) reloads it.
        setupWebView("https://cib.fincarebank.in/index.php/corporate/login?source=mobileapp")
        registerDownloadReceiver()
        // The answer arrives in onRequestPermissionsResult under permissionRequestCode.
        requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
    }

    /**
     * Unregisters before super.onDestroy, matching the single registration made in onCreate.
     */
    override fun onDestroy() {
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission was requested, so only grantResults[0] is checked; an empty array,
        // as from a cancelled request, counts as denied.
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true
            } else {
                permissionGranted = false
                Toast.makeText(
                    this,
                    "Permission Denied. This app will not work with right permission.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
    
    //save the file locally to downloads
    @SuppressLint("ObsoleteSdkInt")
    fun saveDataUrlFile(url: String) {
        // Same public Downloads folder that DownloadManager writes into for other URLs.
        val downloadDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // For "data:application/pdf;base64,AAAA" this gives "pdf"; a URL with no type is text/plain.
        val mimeType = url.substringAfter(":").substringBefore(",").substringBefore(";").ifEmpty { "text/plain" }
        // The extension is the MIME subtype: "application/pdf" gives "pdf", and a URL such as
        // "data:,hello" falls back to text/plain and gives "plain".
        val extension = mimeType.substringAfter("/")
        // The name is the current millisecond count plus the extension, such as 12345.pdf.
        val fileName =
            System.currentTimeMillis().toString() + "." + extension
        val file = File(downloadDir, fileName)
        try {
            // The extension comes from the URL and may hold separators: a type "a/../../b" gives
            // extension "../../b", whose canonical parent is not downloadDir, so the IOException
            // below stops the write before any file is created.
            if (file.canonicalFile.parentFile != downloadDir.canonicalFile) {
                throw IOException("Invalid file name $fileName")
            }
            // The mkdirs result is not checked; a failure surfaces as an IOException from
            // createNewFile or the stream, caught below.
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            // The payload is everything after the first comma: Base64 after ";base64" (flag 0 is
            // Base64.DEFAULT), else percent-encoded text.
            val encodedData =
                url.substring(url.indexOf(",") + 1)
            // For example, "data:,a%20b" writes the bytes of "a b"; malformed Base64 makes decode
            // throw IllegalArgumentException, caught below.
            val decodedBytes = if (url.substringBefore(",").endsWith(";base64")) Base64.decode(encodedData, 0)
                else Uri.decode(encodedData).toByteArray()
            // use closes the stream even when write throws.
            FileOutputStream(file).use { it.write(decodedBytes) }
            // The scan runs asynchronously and registers the file with the media store so other
            // apps can list it.
            MediaScannerConnection.scanFile(
                this,
                arrayOf(file.toString()),
                null
            ) { value: String?, uri: Uri? ->
                logScanResult(value, uri)
            }

            //-----------------Display downloaded file in notification panel--------------//
            val type = mimeType.substringBefore("/")

            // The authority must match a FileProvider in the manifest whose paths cover Downloads,
            // or getUriForFile throws IllegalArgumentException, caught below after the file is
            // already written.
            val uri = FileProvider.getUriForFile(
                this@MainActivity,
                applicationContext.packageName + ".provider",
                file
            )

            // Initialize Intent for Downloaded file
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "$type/*")

            // FLAG_IMMUTABLE is required for PendingIntents on apps targeting API 31 and above.
            val pendingIntent = PendingIntent.getActivity(
                this@MainActivity,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )

            //create notification for this task
            val notificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Creating a channel with an id that already exists is allowed and keeps that
            // channel's existing user settings, so doing this on every save is harmless.
            val notificationChannel = NotificationChannel(
                "task_channel",
                "task_name",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            notificationManager.createNotificationChannel(notificationChannel)

            val notification: NotificationCompat.Builder =
                NotificationCompat.Builder(
                    applicationContext,
                    "task_channel"
                )
                    .setContentTitle("Download Complete")
                    .setContentText(fileName)
                    .setSmallIcon(R.drawable.download_icon)
                    .setContentIntent(pendingIntent)//assign file intent

            // With the fixed id 1, each new save replaces the previous notification instead of
            // adding another.
            notificationManager.notify(1, notification.build())

            //----------------notification panel code ends here--------------------

            Toast.makeText(this, "File Downloaded", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            // Both catches end the same way: a failed path check, file creation or write
            // (IOException), and bad Base64 or an unmatched provider path
            // (IllegalArgumentException).
            Log.w("ExternalStorage", "Error writing $file", e)
            Toast.makeText(this, "error occurs", Toast.LENGTH_LONG).show()
        } catch (e: IllegalArgumentException) {
            Log.w("ExternalStorage", "Error writing $file", e)
            Toast.makeText(this, "error occurs", Toast.LENGTH_LONG).show()
        }
    }

}
