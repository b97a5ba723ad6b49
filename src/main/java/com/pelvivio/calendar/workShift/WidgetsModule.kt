/*
 * Exposes widget operations to React Native JavaScript as promise-based methods. Most methods go
 * through runWork, which runs the body on WidgetExecutor and turns its return value or exception
 * into the promise result. isPinSupported and getShiftLiveUpdateStatus instead resolve straight
 * away on the calling thread. Widget kinds are looked up by class name in a fixed list of two
 * renderers. Several shared preference files hold pin-request times, configuring flags, a refresh
 * flag, live update settings and counters. writeNextShift stores the payload, redraws widgets and
 * then calls WidgetSync.refresh.
 */
package com.pelvivio.calendar.workShift

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle

import bridge.WidgetException

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.pelvivio.calendar.workShift.widgets.NextShiftWidget
import com.pelvivio.calendar.workShift.widgets.WidgetRestoreScheduler

import java.io.IOException

import liveupdate.ShiftLiveUpdate

import nextshift.NextShiftStore

import preview.buildPinPreview

import widgets.CalendarWidget
import widgets.WidgetExecutor
import widgets.WidgetSync
import widgets.WidgetType

class WidgetsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Returns the first renderer whose className matches; an unmatched name throws WidgetException
     * with code UNKNOWN_WIDGET, which runWork rejects under that code.
     */
    private fun widget(className: String): WidgetType {
        val widgets = listOf(CalendarWidget.renderer, NextShiftWidget.renderer)
        return widgets.firstOrNull { it.className == className }
            ?: throw WidgetException("UNKNOWN_WIDGET", "Unknown widget $className", null)
    }

    /**
     * The SDK check comes first because pin requests only exist from API level 26, so the manager
     * property is never read on older devices.
     */
    private fun canPin(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
    }

    override fun getName(): String = "WidgetsModule"

    @ReactMethod
    fun isPinSupported(promise: Promise) {
        promise.resolve(canPin(reactContext))
    }

    @ReactMethod
    fun requestPin(className: String, promise: Promise) = runWork(promise) { context ->
        val widget = widget(className)

        // The lookup above runs first, so an unknown class name rejects even where pinning is
        // unsupported; a supported name on such a device resolves false.
        if (!canPin(context)) return@runWork false

        // commit writes synchronously, so the per-class timestamp is stored before the pin request
        // is made.
        context.getSharedPreferences("com.pelvivio.calendar.workShift.ConfigureMonthCalendarWidget", Context.MODE_PRIVATE)
            .edit()
            .putLong("pin_requested_${widget.className}", System.currentTimeMillis())
            .commit()

        // The generated preview travels to the launcher in the options bundle.
        val options = Bundle().apply {
            putParcelable(
                AppWidgetManager.EXTRA_APPWIDGET_PREVIEW,
                buildPinPreview(context, widget),
            )
        }

        // Its Boolean result is the value of the block, so the promise resolves to whether the
        // request was accepted; no success callback is passed.
        AppWidgetManager.getInstance(context).requestPinAppWidget(
            ComponentName(context, widget.providerClass),
            options,
            null,
        )
    }

    @ReactMethod
    fun restore(promise: Promise) = runWork(promise) { context ->
        WidgetSync.restoreAll(context, false)
        WidgetRestoreScheduler.schedule(context)
        null
    }

    @ReactMethod
    fun writeNextShift(json: String, promise: Promise) = runWork(promise) { context ->
        val locale = NextShiftStore.read(context)?.locale
        // The locale was read before writing so it can be compared with the stored locale
        // afterwards.
        try {
            NextShiftStore.write(context, json)
        } catch (e: IllegalArgumentException) {
            // IllegalArgumentException maps to INVALID_PAYLOAD and IOException to WRITE_FAILED,
            // each keeping the original exception, which runWork passes on as the rejection cause.
            throw WidgetException("INVALID_PAYLOAD", "next-shift: ${e.message}", e)
        } catch (e: IOException) {
            throw WidgetException("WRITE_FAILED", "next-shift: failed to write widget data", e)
        }
        // Runs only after a successful write and clears forcePending; apply saves asynchronously.
        context
            .getSharedPreferences("com.pelvivio.calendar.workShift.WidgetRefresh", Context.MODE_PRIVATE)
            .edit()
            .remove("forcePending")
            .apply()
        val nextShift = NextShiftWidget.renderer
        nextShift.update(context, nextShift.appWidgetIds(context))
        // The calendar widget is redrawn only when the stored locale changed.
        if (NextShiftStore.read(context)?.locale != locale) {
            // With no stored data before, the old locale is null, so a first write that carries a
            // locale also redraws the calendar.
            val calendar = CalendarWidget.renderer
            calendar.update(context, calendar.appWidgetIds(context))
        }
        // The promise then resolves with the string "written".
        WidgetSync.refresh(context)
        "written"
    }

    @ReactMethod
    fun getShiftLiveUpdateStatus(promise: Promise) {
        // Called without runWork, so any exception here is not turned into a rejection.
        promise.resolve(ShiftLiveUpdate.status(reactContext))
    }

    @ReactMethod
    fun setShiftLiveUpdateEnabled(enabled: Boolean, promise: Promise) = runWork(promise) { context ->
        context.getSharedPreferences("com.pelvivio.calendar.workShift.ShiftLiveUpdate", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("countdownEnabled", enabled)
            .remove("hidden")
            .apply()
        // Enabling also shows the live update at once, but only if stored next-shift data has
        // liveUpdate set. Disabling shows nothing, and WidgetSync.refresh runs in both cases.
        if (enabled) {
            NextShiftStore.read(context)
                ?.takeIf { it.liveUpdate }
                ?.let { ShiftLiveUpdate.show(context, it.shift) }
        }
        WidgetSync.refresh(context)
        null
    }

    // Returns both counters and resets them.
    @ReactMethod
    fun takeShiftLiveUpdateHideCounts(promise: Promise) = runWork(promise) { context ->
        val prefs = context.getSharedPreferences("com.pelvivio.calendar.workShift.ShiftLiveUpdate", Context.MODE_PRIVATE)
        // Absent counters read as 0. For example, hideCount 3 with no dismissCount resolves {hide:
        // 3, dismiss: 0}.
        val hide = prefs.getInt("hideCount", 0)
        val dismiss = prefs.getInt("dismissCount", 0)
        // Removing the keys makes the next call report only events recorded after this one.
        prefs.edit().remove("hideCount").remove("dismissCount").apply()
        Arguments.createMap().apply {
            putInt("hide", hide)
            putInt("dismiss", dismiss)
        }
    }

    // Counts only instances that are not still being configured.
    @ReactMethod
    fun widgetCount(className: String, promise: Promise) = runWork(promise) { context ->
        val widget = widget(className)
        // For example, ids [4, 7] with widget_configuring_7 present give a count of 1.
        widget.appWidgetIds(context)
            .filter {
                !context
                    .getSharedPreferences("com.pelvivio.calendar.workShift.ConfigureMonthCalendarWidget", Context.MODE_PRIVATE)
                    .contains("widget_configuring_$it")
            }
            .size
    }

    @ReactMethod
    fun reloadCalendar(promise: Promise) = runWork(promise) { context ->
        val calendar = CalendarWidget.renderer
        // Reloads every placed calendar instance and resolves null.
        calendar.reload(context, true, calendar.appWidgetIds(context))
        null
    }

    // Runs the block off the calling thread and settles the promise with its result.
    private fun runWork(promise: Promise, block: (ReactApplicationContext) -> Any?) {
        WidgetExecutor.execute {
            try {
                promise.resolve(block(reactContext))
            } catch (error: WidgetException) {
                // A WidgetException is rejected with its own code and message, and with its cause
                // when it has one, else itself. Any other Exception rejects with code FAILED.
                val cause = error.cause ?: error
                promise.reject(error.code, error.message, cause)
            } catch (e: Exception) {
                promise.reject("FAILED", e)
            }
        }
    }
}
