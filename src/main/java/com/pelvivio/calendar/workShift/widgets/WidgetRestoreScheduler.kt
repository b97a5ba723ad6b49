/*
 * Schedules the widget restore to run again after each of WidgetRestoreWorker's delays, for
 * launchers that bring the widgets back late.
 */
package com.pelvivio.calendar.workShift.widgets

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object WidgetRestoreScheduler {
    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        WidgetRestoreWorker.retryDelays.forEach { delay ->
            val request = OneTimeWorkRequest.Builder(WidgetRestoreWorker::class.java)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .build()
            workManager.enqueueUniqueWork("widget-restore-$delay", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
