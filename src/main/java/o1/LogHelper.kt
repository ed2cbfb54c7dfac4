package o1

import android.util.Log

/**
 * Writes the app's tagged messages to the system log.
 */
object LogHelper {

    val logger = Logger()

    /**
     * Every message is logged at info level, whatever the tag.
     */
    class Logger {
        fun log(tag: String, message: String) {
            Log.i(tag, message)
        }
    }
}
