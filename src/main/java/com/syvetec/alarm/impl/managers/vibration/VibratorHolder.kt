package com.syvetec.alarm.impl.managers.vibration

import android.os.Vibrator

/** Gives the device's vibrator. */
internal interface VibratorHolder {
    val vibrator: Vibrator
}
