/*
 * Runs UI refresh tasks on the main thread, after what the main thread is doing now.
 */
package ui

import android.os.Handler
import android.os.Looper

object UiUpdater {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun run(task: Runnable) {
        handler.post(task)
    }
}
