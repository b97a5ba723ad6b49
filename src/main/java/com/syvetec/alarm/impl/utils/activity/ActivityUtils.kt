/*
 * Lets an activity show over the lock screen and wake the display by setting window flags on every
 * API level, and also calls setShowWhenLocked and setTurnScreenOn from API 27 (O_MR1) upward.
 */
package com.syvetec.alarm.impl.utils.activity

import android.app.Activity
import android.os.Build
import android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
import android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON

fun Activity.enableLockscreenBypass() {
    // Keeps the display on for as long as this window is visible.
    window.addFlags(FLAG_KEEP_SCREEN_ON)
    window.addFlags(
        FLAG_DISMISS_KEYGUARD or FLAG_SHOW_WHEN_LOCKED or FLAG_TURN_SCREEN_ON
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }
}
