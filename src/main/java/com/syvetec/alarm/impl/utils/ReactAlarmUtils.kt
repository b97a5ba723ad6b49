/*
 * Stores a ReactAlarm in an intent's extras and reads it back under one key. The nullable reader
 * gives null when the extras or the value are missing, while the required reader throws
 * IllegalArgumentException.
 */
package com.syvetec.alarm.impl.utils

import android.content.Intent
import com.syvetec.alarm.impl.domain.ReactAlarm
import androidx.core.os.BundleCompat

/**
 * The writer and both readers share this key, so all three must change together.
 */
private const val REACT_ALARM_KEY = "REACT_ALARM"

/** Возвращает объект ReactAlarm, если таковой имеется, null в ином случае. */
internal val Intent.reactAlarm: ReactAlarm?
    get() = getObjectCompat(key = REACT_ALARM_KEY) { name, clazz -> BundleCompat.getParcelable(this, name, clazz) }

/** Устанавливает объект [reactAlarm] и возвращает интент. */
internal fun Intent.putReactAlarm(reactAlarm: ReactAlarm): Intent = putExtra(
    /* name = */ REACT_ALARM_KEY,
    /* value = */ reactAlarm
)

/** Возвращает объект ReactAlarm, если таковой имеется, исключение в ином случае. */
internal fun Intent.requireReactAlarm(): ReactAlarm =
    requireObjectCompat(key = REACT_ALARM_KEY) { name, clazz -> BundleCompat.getParcelable(this, name, clazz) }
