/*
 * The app's log lines, to the Android log.
 */
package logging

import android.util.Log

object Logger {
    fun log(tag: String, message: String) {
        Log.w(tag, message)
    }
}
