package com.syvetec.alarm.impl.managers.vibration

/**
 * Vibration manager in the device
 */
internal interface VibrationManager {

    /**
     * Start vibration in the device
     * @param timings duration of vibration and pause in the alternate format
     * @param repeat follows the vibration samples to be repeated
     */
    fun start(timings: LongArray = longArrayOf(0, 500, 300), repeat: Int = 1)

    /**
     * Stop vibration in the device
     */
    fun stop()
}
