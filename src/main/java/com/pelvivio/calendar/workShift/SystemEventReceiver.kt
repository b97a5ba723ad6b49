/*
 * Restarts NotificationTaskService after time, date, time zone, boot or app update broadcasts, and
 * tags the start intent with a short source name. Any other action returns before anything is read
 * or started. A start failure goes to Crashlytics only when the stored alarm:allPermissionsGranted
 * flag is explicitly true, and the report then carries the source as a custom key.
 */
package com.pelvivio.calendar.workShift

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Locale

import support.AsyncStorageReader

class SystemEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Example: ACTION_BOOT_COMPLETED maps to "boot", which travels both as the source extra
        // and as the Crashlytics source key.
        val source = when (intent.action) {
            Intent.ACTION_TIMEZONE_CHANGED -> "timezoneChanged"

            Intent.ACTION_DATE_CHANGED -> "dateChanged"

            Intent.ACTION_MY_PACKAGE_REPLACED -> "packageReplaced"

            Intent.ACTION_BOOT_COMPLETED -> "boot"

            Intent.ACTION_TIME_CHANGED -> "timeSet"

            else -> return
        }

        val serviceIntent = Intent(context, NotificationTaskService::class.java).apply {
            putExtra("source", source)
        }

        // Stored flag: true, false, or null when missing or unrecognized.
        val storedFlag = AsyncStorageReader.read(context, "alarm:allPermissionsGranted")
        var allPermissionsGranted: Boolean? = null
        if (storedFlag != null) {
            // Case and surrounding spaces are ignored; any other text leaves the flag null, the
            // same as a missing value.
            when (storedFlag.trim().lowercase(Locale.ROOT)) {
                "true" -> allPermissionsGranted = true
                "false" -> allPermissionsGranted = false
            }
        }

        try {
            context.startService(serviceIntent)
        } catch (throwable: Throwable) {
            if (allPermissionsGranted == true) {
                FirebaseCrashlytics.getInstance().apply {
                    setCustomKey("receiver", "SystemEventReceiver")
                    setCustomKey("operation", "startService")
                    setCustomKey("source", source)
                    setCustomKey("sdkInt", Build.VERSION.SDK_INT)
                    log("NotificationTaskService start blocked from SystemEventReceiver")
                    recordException(throwable)
                }
            } else {
                Log.d("SystemEventReceiver", "Skip Crashlytics for NotificationTaskService start error: alarm:allPermissionsGranted=$allPermissionsGranted", throwable)
            }
        }
    }
}
