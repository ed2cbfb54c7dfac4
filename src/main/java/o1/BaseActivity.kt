package o1

import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import java.io.File

/**
 * Checks the device for root signs off the UI thread and hands the answer to setLoginVisible.
 */
abstract class BaseActivity : AppCompatActivity() {

    // true when no root sign was found, so the login page may be shown.
    abstract fun setLoginVisible(isSecureDevice: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setLoginVisible is called on this worker thread, not the UI thread, so implementations
        // must post any view changes themselves.
        Thread {
            val rooted = Build.TAGS?.contains("test-keys") == true ||
                listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() }
            setLoginVisible(!rooted)
        }.start()
    }
}
