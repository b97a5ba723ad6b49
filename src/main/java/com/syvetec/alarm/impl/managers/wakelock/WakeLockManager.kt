package com.syvetec.alarm.impl.managers.wakelock

/** Keeps the CPU awake while the alarm rings. */
internal interface WakeLockManager {
    fun acquire(durationMillis: Long)

    fun release()
}
