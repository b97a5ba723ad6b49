/*
 * Runs a full widget restore as background work and reports success once it has finished.
 */
package com.pelvivio.calendar.workShift.widgets

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.ExecutionException

import widgets.WidgetExecutor
import widgets.WidgetSync

class WidgetRestoreWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    @Throws(
        InterruptedException::class,
        ExecutionException::class,
    )
    override fun doWork(): Result {
        // get() blocks until the restore has run on WidgetExecutor's executor, and a failure
        // surfaces as ExecutionException.
        WidgetExecutor.executor.submit(Runnable { WidgetSync.restoreAll(applicationContext, false) })
            .get()
        return Result.success()
    }

    companion object {
        @JvmField
        val retryDelays = listOf(15L, 60L)
    }
}
