/*
 * Context helpers for the alarm code: building explicit intents, picking a time format from the
 * device's 24-hour setting, detecting Samsung devices, checking that the screen is on and
 * unlocked, and reaching the internal SDK through the application.
 */
package com.syvetec.alarm.impl.utils

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.text.format.DateFormat
import com.syvetec.alarm.api.AlarmSdk
import com.syvetec.alarm.impl.di.AlarmSdkInternal
import kotlinx.datetime.LocalTime
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char

internal inline fun <reified T> Context.newIntent() = Intent(this, T::class.java)

/**
 * Both branches build with ':' as a separator; only the 12-hour branch then appends a space and
 * one more element.
 */
internal val Context.localTimeFormat: DateTimeFormat<LocalTime> get() =
    if (DateFormat.is24HourFormat(this)) {
        // 24-часовой формат
        LocalTime.Format { hour(); char(':'); minute() }
    } else {
        // 12-часовой формат
        LocalTime.Format {
            amPmHour(Padding.ZERO)
            char(':')
            minute()
            char(' ')
            amPmMarker("AM", "PM")
        }
    }

/**
 * Возвращает значение, есть ли текущее устройство Samsung.
 */
internal val isSamsung: Boolean
    get() =
        isSamsung(Build.MANUFACTURER) || isSamsung(Build.BRAND)

private fun isSamsung(value: String): Boolean =
    value.contains("samsung", ignoreCase = true)

/**
 * Gives false when the screen is on but the keyguard is still locked.
 */
internal fun Context.isScreenOnAndUnlocked() =
    (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive &&
            !(getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceLocked

/**
 * Requires the application class to implement AlarmSdk.Provider and expose an AlarmSdkInternal;
 * otherwise a cast throws ClassCastException.
 */
internal fun Context.asAlarmSdkInternal(): AlarmSdkInternal =
    (applicationContext as AlarmSdk.Provider).alarmSdk as AlarmSdkInternal
