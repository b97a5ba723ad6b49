/*
 * Launches NotificationTaskService as soon as the app's content provider is created, after
 * preparing SoLoader, and serves no data of its own. Before the start attempt, onCreate reads a
 * stored permissions flag, and that flag only decides where a start failure is reported: to
 * Crashlytics when it is true, to the debug log otherwise. Every data operation throws the same
 * lazily built UnsupportedOperationException.
 */
package com.pelvivio.calendar.workShift

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.util.Log

import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Locale

import support.AsyncStorageReader

/**
 * Starts NotificationTaskService when the provider is created.
 */
class NotificationTaskServiceProvider : ContentProvider() {
    /**
     * This is built on the first throw and then reused, so every rejected call throws the same
     * exception instance.
     */
    private val unsupportedLazy by lazy { UnsupportedOperationException("No external Insert/Query/Update/Delete access") }

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw unsupportedLazy

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw unsupportedLazy

    override fun onCreate(): Boolean {
        // A null context means the provider is not attached, so creation fails at once instead of
        // going on.
        val applicationContext = context ?: throw IllegalStateException("Cannot find context from the provider")

        // Register the merged native library mapping before initializing SoLoader.
        synchronized(SoLoader::class.java) {
            // This is done under the SoLoader class monitor, the same lock any other
            // synchronized(SoLoader::class.java) block uses.
            SoLoader.externalSoMapping = OpenSourceMergedSoMapping
        }
        SoLoader.init(applicationContext, 0)

        // Stored flag: true, false, or null when missing or unrecognized.
        val storedFlag = AsyncStorageReader.read(applicationContext, "alarm:allPermissionsGranted")
        var allPermissionsGranted: Boolean? = null
        if (storedFlag != null) {
            // The value is trimmed and lower-cased with Locale.ROOT, so " TRUE " reads as true,
            // while any other text such as "yes" leaves the flag null.
            when (storedFlag.trim().lowercase(Locale.ROOT)) {
                "true" -> allPermissionsGranted = true
                "false" -> allPermissionsGranted = false
            }
        }
        // The log shows the parsed value, so a debug trace tells which reporting path a later
        // start failure would take.
        Log.d("NotificationTaskServiceProvider", "AsyncStorage flag before startService: alarm:allPermissionsGranted=$allPermissionsGranted")

        val serviceIntent = Intent(applicationContext, NotificationTaskService::class.java)

        try {
            applicationContext.startService(serviceIntent)
        } catch (throwable: Throwable) {
            if (allPermissionsGranted == true) {
                FirebaseCrashlytics.getInstance().apply {
                    setCustomKey("provider", "NotificationTaskServiceProvider")
                    setCustomKey("operation", "startService")
                    setCustomKey("sdkInt", Build.VERSION.SDK_INT)
                    log("NotificationTaskService start blocked from NotificationTaskServiceProvider")
                    recordException(throwable)
                }
            } else {
                Log.d("NotificationTaskServiceProvider", "Skip Crashlytics for NotificationTaskService start error: alarm:allPermissionsGranted=$allPermissionsGranted", throwable)
            }
        }

        // Returns true even when the service failed to start, because that failure is caught
        // above.
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = throw unsupportedLazy

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw unsupportedLazy
}
