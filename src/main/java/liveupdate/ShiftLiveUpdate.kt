/*
 * The next shift's live update: an ongoing notification that counts down to the shift's start.
 */
package liveupdate

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.pelvivio.calendar.workShift.R
import nextshift.Shift

object ShiftLiveUpdate {
    private const val CHANNEL = "shift_live_update"
    private const val NOTIFICATION_ID = 4201

    /** Whether JavaScript has turned the countdown on. */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences("com.pelvivio.calendar.workShift.ShiftLiveUpdate", 0).getBoolean("countdownEnabled", false)

    /** Whether the countdown is enabled, and whether the app may show notifications at all. */
    fun status(context: Context): WritableMap = Arguments.createMap().apply {
        putBoolean("enabled", isEnabled(context))
        putBoolean("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled())
    }

    /** Shows the countdown to this shift, or removes it when there is none. */
    fun show(context: Context, shift: Shift?) {
        val manager = NotificationManagerCompat.from(context)
        if (shift == null || !manager.areNotificationsEnabled()) {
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
            .build()
        @Suppress("MissingPermission")
        manager.notify(NOTIFICATION_ID, notification)
    }
}
