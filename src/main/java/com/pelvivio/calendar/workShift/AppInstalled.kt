/*
 * Lets JavaScript ask whether a package is installed and launch that app by package name, with
 * each answer resolved as a boolean.
 */
package com.pelvivio.calendar.workShift

import android.content.Intent
import android.content.pm.PackageManager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppInstalled(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "AppInstalled"
    }

    /**
     * A NameNotFoundException is the normal "not installed" answer and resolves false. Only other
     * failures reject the promise.
     */
    @ReactMethod
    fun isAppInstalled(packageName: String, promise: Promise) {
        try {
            reactApplicationContext.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            promise.resolve(true)
        } catch (e: PackageManager.NameNotFoundException) {
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("ERROR", "Error checking if the app is installed: ${e.message}")
        }
    }

    /**
     * Resolves false when the package has no launchable activity or the start throws, and never
     * rejects. NEW_TASK is needed because the app is started from the application context rather
     * than from an activity.
     */
    @ReactMethod
    fun openApp(packageName: String, promise: Promise) {
        try {
            val launchIntent = reactApplicationContext.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent == null) {
                promise.resolve(false)
                return
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(launchIntent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }
}
