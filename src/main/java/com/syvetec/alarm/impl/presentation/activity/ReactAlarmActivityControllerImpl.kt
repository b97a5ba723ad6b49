/*
 * Shows one ReactAlarm on the alarm screen and passes the screen's two button taps to callers.
 * Every view is looked up once when the controller is built, so the activity's layout must already
 * be set; otherwise findViewById finds nothing and the non-null properties fail. The init block
 * fills the host app's icon and label from the package manager. setReactAlarm can be called again
 * to redraw the screen. Each listener setter replaces any listener set before it.
 */
package com.syvetec.alarm.impl.presentation.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.syvetec.alarm.R
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.utils.localTimeFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toLocalDateTime

internal class ReactAlarmActivityControllerImpl(
    activity: ReactAlarmActivity
) : ReactAlarmActivityController {

    private val localTimeFormat: DateTimeFormat<LocalTime> = activity.localTimeFormat

    /**
     * The MEDIUM style and the default locale are fixed when the controller is built, so a later
     * locale change only shows up in a new controller.
     */
    private val javaDateTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault())

    /**
     * Used only when the alarm's name is null; an empty name is shown as empty text.
     */
    private val defaultAlarmName = activity.getString(R.string.alarm_sdk_alarm)

    private val appIconImageView: ImageView = activity.findViewById(R.id.app_icon_image_view)
    private val appNameTextView: TextView = activity.findViewById(R.id.app_name_text_view)
    private val shiftNameTextView: TextView = activity.findViewById(R.id.shift_name_text_view)
    private val shiftTimeTextView: TextView = activity.findViewById(R.id.shift_time_text_view)
    private val scheduleNameTextView: TextView = activity.findViewById(R.id.schedule_name_text_view)
    private val alarmNameTextView: TextView = activity.findViewById(R.id.alarm_name_text_view)
    private val alarmTimeTextView: TextView = activity.findViewById(R.id.alarm_time_text_view)
    private val alarmDateTextView: TextView = activity.findViewById(R.id.alarm_date_text_view)

    private val turnOffButton: MaterialButton = activity.findViewById(R.id.turn_off_button)
    private val snoozeButton: MaterialButton = activity.findViewById(R.id.snooze_button)

    init {
        // Get app icon and name
        val applicationInfo = activity.packageManager.getApplicationInfo(activity.packageName, 0)
        val appIcon = activity.packageManager.getApplicationIcon(applicationInfo)
        val appName = activity.packageManager.getApplicationLabel(applicationInfo).toString()

        appIconImageView.setImageDrawable(appIcon)
        appNameTextView.text = appName
    }

    /**
     * Each call replaces the previous snooze listener. The block runs on the main thread when the
     * button is tapped.
     */
    override fun setOnSnoozeButtonClickListener(block: () -> Unit) {
        snoozeButton.setOnClickListener { block.invoke() }
    }

    override fun setOnTurnOffButtonClickListener(block: () -> Unit) {
        turnOffButton.setOnClickListener { block.invoke() }
    }

    override fun setReactAlarm(reactAlarm: ReactAlarm) {
        shiftNameTextView.text = reactAlarm.shift.name
        scheduleNameTextView.text = reactAlarm.schedule.name
        alarmNameTextView.text = reactAlarm.name ?: defaultAlarmName

        // Uses the system zone in force at each call, so the shown time follows the device zone at
        // display time. For example, a trigger at 06:00 UTC shows as 08:00 under UTC+2.
        val localDateTime = reactAlarm.triggerAt.toLocalDateTime(TimeZone.currentSystemDefault())
        val localTime = localDateTime.time
        val localTimeString = localTime.format(localTimeFormat)
        val localDate = localDateTime.date
        // The kotlinx date is converted to java.time because the date formatter is a java.time
        // DateTimeFormatter.
        val localDateString = javaDateTimeFormatter.format(localDate.toJavaLocalDate())

        alarmTimeTextView.text = localTimeString
        alarmDateTextView.text = localDateString

        // A limit of 0 or below, unless unlimited, hides snooze and removes its space from the
        // layout, while a limit of 3 shows it.
        snoozeButton.visibility = if (!ReactAlarm.canSnooze(reactAlarm.snoozeLimit)) View.GONE else View.VISIBLE

        // A null or blank label leaves whatever text the button already has, and the same rule
        // applies to the turn-off label below.
        reactAlarm.snoozeButtonText?.takeIf { !it.isBlank() }?.let {
            snoozeButton.text = it
        }

        reactAlarm.turnOffButtonText?.takeIf { !it.isBlank() }?.let {
            turnOffButton.text = it
        }
    }
}
