/*
 * Receives broadcasts and hands the handling, together with this receiver and the context, to
 * WidgetExecutor.goAsync.
 */
package com.pelvivio.calendar.workShift.widgets

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import liveupdate.ShiftLiveUpdate
import widgets.WidgetExecutor

class WidgetEventsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) = WidgetExecutor.goAsync(
        this,
        context,
    ) {
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> Unit
            ShiftLiveUpdate.ACTION_HIDE -> ShiftLiveUpdate.hide(this)
            ShiftLiveUpdate.ACTION_DISMISS -> ShiftLiveUpdate.dismissed(this)
            else -> Unit
        }
    }
}
