/*
 * Context helpers for the alarm code: building explicit intents, picking a time format from the
 * device's 24-hour setting, detecting Samsung devices, checking that the screen is on and
 * unlocked, and reaching the internal SDK through the application.
 */
package com.syvetec.alarm.impl.utils

import D4.b_2
import M3.a_2
import R6.c_2
import Z0.f_2
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.text.format.DateFormat
import com.syvetec.alarm.api.AlarmSdk
import com.syvetec.alarm.impl.di.AlarmSdkInternal
import da.W_2
import da.X_2
import da.k0_2
import da.y_2

internal inline fun <reified T> Context.newIntent() = Intent(this, T::class.java)

/**
 * Both branches build with ':' as a separator; only the 12-hour branch then appends a space and
 * one more element.
 */
internal val Context.localTimeFormat: y_2 get() =
    if (DateFormat.is24HourFormat(this)) {
        // 24-часовой формат
        X_2(
            b_2.c(W_2(c_2(22)).apply { a_2.x(this); f_2.c(this, ':'); a_2.E(this) })
        )
    } else {
        // 12-часовой формат
        X_2(
            b_2.c(W_2(c_2(22)).apply {
                b(k0_2.ZERO)
                f_2.c(this, ':')
                a_2.E(this)
                f_2.c(this, ' ')
                k()
            })
        )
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
