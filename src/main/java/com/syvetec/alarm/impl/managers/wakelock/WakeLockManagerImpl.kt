/*
 * Holds one partial wake lock from the system power service. Acquire and release first check
 * isHeld, so a second acquire does not extend the timeout and a release with nothing held does
 * nothing.
 */
package com.syvetec.alarm.impl.managers.wakelock

import android.content.Context
import android.os.PowerManager

internal class WakeLockManagerImpl(
    context: Context
) : WakeLockManager {

    @Suppress("DEPRECATION")
    private val wakeLock: PowerManager.WakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "WakeLockManagerImpl:WakeLockTag"
    )

    override fun acquire(timeout: Long) {
        if (!wakeLock.isHeld) {
            wakeLock.acquire(timeout)
        }
    }

    override fun release() {
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }
}
