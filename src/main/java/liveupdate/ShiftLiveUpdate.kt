/*
 * The next shift's live update: an ongoing notification that counts down to the shift's start.
 * Its hide action and its dismissal reach WidgetEventsReceiver, which counts them for JavaScript;
 * once hidden, it stays away until JavaScript enables it again.
 */
package liveupdate

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.pelvivio.calendar.workShift.R
import com.pelvivio.calendar.workShift.widgets.WidgetEventsReceiver
import nextshift.Shift

object ShiftLiveUpdate {
    private const val CHANNEL = "shift_live_update"
    private const val NOTIFICATION_ID = 4201
    const val ACTION_HIDE = "com.pelvivio.calendar.workShift.SHIFT_LIVE_UPDATE_HIDE"
    const val ACTION_DISMISS = "com.pelvivio.calendar.workShift.SHIFT_LIVE_UPDATE_DISMISS"

    private fun prefs(context: Context) = context.getSharedPreferences("com.pelvivio.calendar.workShift.ShiftLiveUpdate", Context.MODE_PRIVATE)

    /** Whether JavaScript has turned the countdown on. */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean("countdownEnabled", false)

    /** Whether the countdown is enabled, and whether the app may show notifications at all. */
    fun status(context: Context): WritableMap = Arguments.createMap().apply {
        putBoolean("enabled", isEnabled(context))
        putBoolean("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled())
    }

    /** Shows the countdown to this shift, or removes it when there is none or the user hid it. */
    fun show(context: Context, shift: Shift?) {
        val manager = NotificationManagerCompat.from(context)
        if (shift == null || prefs(context).getBoolean("hidden", false) || !manager.areNotificationsEnabled()) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.shift_live_update_channel))
                .build(),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.alarm_sdk_ic_app)
            .setContentTitle(shift.title)
            .setWhen(shift.startsAt().toEpochMilli())
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setDeleteIntent(broadcast(context, ACTION_DISMISS))
            .addAction(0, context.getString(R.string.shift_live_update_hide), broadcast(context, ACTION_HIDE))
            .build()
        @Suppress("MissingPermission")
        manager.notify(NOTIFICATION_ID, notification)
    }

    /** The user hid the countdown: counted, and removed until JavaScript enables it again. */
    fun hide(context: Context) {
        prefs(context).let { it.edit().putBoolean("hidden", true).putInt("hideCount", it.getInt("hideCount", 0) + 1).apply() }
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /** The user dismissed the countdown: counted. */
    fun dismissed(context: Context) {
        prefs(context).let { it.edit().putInt("dismissCount", it.getInt("dismissCount", 0) + 1).apply() }
    }

    private fun broadcast(context: Context, action: String) = PendingIntent.getBroadcast(
        context,
        0,
        Intent(action).setClass(context, WidgetEventsReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE,
    )
}
