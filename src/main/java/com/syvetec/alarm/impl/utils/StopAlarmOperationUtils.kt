/*
 * Puts a StopOperation into an intent's extras and reads it back under one key, giving null when
 * the intent has no extras or no such value.
 */
package com.syvetec.alarm.impl.utils

import android.content.Intent
import com.syvetec.alarm.impl.domain.StopOperation
import androidx.core.os.BundleCompat

private const val STOP_OPERATION_KEY = "STOP_OPERATION"

/** Возвращает операцию остановки будильника. */
internal val Intent.stopOperation: StopOperation?
    get() = getObjectCompat(key = STOP_OPERATION_KEY) { name, clazz -> BundleCompat.getParcelable(this, name, clazz) }

/** Устанавливает операцию остановки будильника и возвращает интент. */
internal fun Intent.putStopOperation(stopOperation: StopOperation): Intent = putExtra(
    /* name = */ STOP_OPERATION_KEY,
    /* value = */ stopOperation
)
