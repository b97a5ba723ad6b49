/*
 * Schedules the widget restore to run again after each of WidgetRestoreWorker's delays, for
 * launchers that bring the widgets back late.
 */
package Q0

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.pelvivio.calendar.workShift.widgets.WidgetRestoreWorker
import java.util.concurrent.TimeUnit

object w_2 {
    fun y(context: Context) {
        val workManager = WorkManager.getInstance(context)
        WidgetRestoreWorker.retryDelays.forEach { delay ->
            val request = OneTimeWorkRequest.Builder(WidgetRestoreWorker::class.java)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .build()
            workManager.enqueueUniqueWork("widget-restore-$delay", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
