/*
 * Sends every SDK log line to Logcat through one shared Printer: log writes at debug level, info
 * at info level.
 */
package app.launcher

import android.util.Log

/**
 * The SDK's logger; every line goes to android.util.Log.
 */
object LiveCaptionLogger {
    val printer = Printer()

    class Printer {
        fun log(tag: String, message: String) {
            Log.d(tag, message)
        }

        fun info(tag: String, message: String) {
            Log.i(tag, message)
        }
    }
}
