/*
 * Widget work off the main thread, one job at a time, and the redraw of every placed widget.
 */
package widgets

import android.content.BroadcastReceiver
import android.content.Context
import com.pelvivio.calendar.workShift.widgets.NextShiftWidget
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object WidgetExecutor {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun execute(block: () -> Unit) = executor.execute(block)

    /** Runs the receiver's work on the executor, keeping the broadcast open until it is done. */
    fun goAsync(receiver: BroadcastReceiver, context: Context, block: Context.() -> Unit) {
        val pending = receiver.goAsync()
        executor.execute {
            try {
                context.block()
            } finally {
                pending.finish()
            }
        }
    }
}

object WidgetSync {
    /** Redraws every placed widget of both kinds; [fetch] also asks JavaScript for their data. */
    fun restoreAll(context: Context, fetch: Boolean) {
        listOf(CalendarWidget.renderer, NextShiftWidget.renderer).forEach { it.reload(context, fetch, it.appWidgetIds(context)) }
    }

    /** Shows the shift's live update while it is enabled and the stored next shift asks for one, and removes it otherwise. */
    fun refresh(context: Context) {
        val nextShift = nextshift.NextShiftStore.read(context)
        val shown = nextShift?.shift?.takeIf { nextShift.liveUpdate && liveupdate.ShiftLiveUpdate.isEnabled(context) }
        liveupdate.ShiftLiveUpdate.show(context, shown)
    }
}
