/*
 * Lets JS check and request the device settings that an alarm depends on. These are
 * battery-optimization exemption, drawing over other apps, full-screen intent use, and vendor
 * autostart, permission and screen-lock screens. Request methods are blocking synchronous, open a
 * settings activity from the application context and return nothing. JS learns the outcome only by
 * calling a check method later, where one exists. Check methods are asynchronous and resolve a
 * Promise with a Boolean. Launches aimed at vendor or newer-platform screens first resolve the
 * intent, and they only log when nothing can handle it.
 */
package com.syvetec.alarm.impl.bridge

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.syvetec.alarm.impl.utils.log.Logger

/**
 * An implementation of [ReactContextBaseJavaModule] which provides for JS React a way
 * to check the necessary permissions for starting an Alarm.
 *
 * @param reactContext A [ReactApplicationContext] instance passed to a [ReactContextBaseJavaModule].
 * @property logger A [Logger] instance for logging.
 */
class PermissionsReactModule(
    reactContext: ReactApplicationContext,
    private val logger: Logger,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * This is an application context, not an activity, so every launch below must add
     * FLAG_ACTIVITY_NEW_TASK, or Android throws when starting the activity.
     */
    private val appContext: Context = reactContext.baseContext.applicationContext

    override fun getName() = MODULE_NAME

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun requestIgnoreBatteryOptimizationPermission() {
        logger.i("Battery optimization request")

        // The annotation silences lint's warning on this action. The "package:<name>" data URI
        // points the system dialog at this app.
        @SuppressLint("BatteryLife")
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("$SCHEME_PACKAGE:${appContext.packageName}")
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun requestManageOverlayPermission() {
        logger.i("Request manage overlay permission")

        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("$SCHEME_PACKAGE:${appContext.packageName}"),
        )

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun startUseFullScreenActivity() {
        logger.i("Launching settings to grant full-screen activity permission")

        // The full-screen intent settings screen exists only from API 34, so on older devices this
        // method logs and does nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val intent = Intent()
            intent.action = "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"
            // Uri.fromParts builds the same "package:<name>" form that Uri.parse produces in the
            // methods above.
            intent.data = Uri.fromParts(SCHEME_PACKAGE, appContext.packageName, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // resolveActivityInfo returns null when no activity handles the intent, so checking it
            // first avoids an ActivityNotFoundException from startActivity.
            if (intent.resolveActivityInfo(
                    appContext.packageManager,
                    0,
                ) != null
            ) {
                appContext.startActivity(intent)
            } else {
                val message = "Cannot resolve action \"android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT\" for package "
                logger.i(message + appContext.packageName)
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun startXiaomiAutoStartManagementActivity() {
        logger.i("Launch Settings to grant permission for app autostart")

        val intent = Intent()
        // An explicit package and class name means only that one component can match; on devices
        // without it, the resolve check below fails and the call is logged.
        intent.setClassName(
            MIUI_SECURITY_CENTER_PACKAGE_NAME,
            MIUI_AUTO_START_MANAGEMENT_ACTIVITY_CLASS_NAME,
        )

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivityInfo(
                appContext.packageManager,
                0,
            ) != null
        ) {
            appContext.startActivity(intent)
        } else {
            logger.i(
                "Component $MIUI_AUTO_START_MANAGEMENT_ACTIVITY_CLASS_NAME not found in $MIUI_SECURITY_CENTER_PACKAGE_NAME"
            )
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun startXiaomiPermissionsEditorActivity() {
        logger.i("Launching settings for Xiaomi")

        val intent = Intent(MIUI_ACTION)
        intent.setClassName(
            MIUI_SECURITY_CENTER_PACKAGE_NAME,
            MIUI_PERMISSIONS_EDITOR_ACTIVITY_CLASS_NAME,
        )

        // The package name travels as the extra keyed by MIUI_EXTRA_NAME alongside the custom
        // action and explicit component.
        intent.putExtra(MIUI_EXTRA_NAME, appContext.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivityInfo(
                appContext.packageManager,
                0,
            ) != null
        ) {
            appContext.startActivity(intent)
        } else {
            logger.i(
                "Component $MIUI_PERMISSIONS_EDITOR_ACTIVITY_CLASS_NAME not found in $MIUI_SECURITY_CENTER_PACKAGE_NAME"
            )
        }
    }

    /**
     * Not blocking: the result goes back through the Promise, which is resolved exactly once with
     * true or false.
     */
    @ReactMethod
    fun checkXiaomiScreenLockPermission(promise: Promise) {
        logger.i("Launching Xiaomi settings to grant screen lock permission")

        // This calls AppOpsManager.checkOpNoThrow(int, int, String) by reflection with
        // OP_INT_VALUE, the calling uid and this package, because the method is looked up by name.
        // A result of 0, which is AppOpsManager.MODE_ALLOWED, gives true; any other mode, such as
        // 1, gives false. Any failure (method missing, access refused, non-Int result) is caught
        // by runCatching and also gives false.
        fun checkPermission(): Boolean {
            val manager = appContext
                .getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

            return kotlin.runCatching {
                // getDeclaredMethod matches exact parameter types, so the primitive int class is
                // needed; the boxed Integer class would not find the method.
                val intClass = java.lang.Integer.TYPE
                val argTypes = arrayOf(
                    intClass,
                    intClass,
                    String::class.java,
                )

                // Outside a binder transaction, Binder.getCallingUid returns this process's own
                // uid, so the op is checked for the app itself.
                val invocationResult = AppOpsManager::class.java
                    .getDeclaredMethod(CHECK_OP_NO_THROW_METHOD_NAME, *argTypes)
                    .invoke(manager, OP_INT_VALUE, Binder.getCallingUid(), appContext.packageName)

                (invocationResult as Int) == 0
            }.getOrDefault(false)
        }

        promise.resolve(checkPermission())
    }

    @ReactMethod
    fun checkManageOverlayPermission(promise: Promise) {
        logger.i("Check manage overlay permission")

        // This reads the current overlay grant, so calling it after requestManageOverlayPermission
        // shows whether the user allowed it.
        val canDrawOverlays = Settings.canDrawOverlays(appContext)
        logger.i("Can draw overlays: $canDrawOverlays")

        promise.resolve(canDrawOverlays)
    }

    @ReactMethod
    fun checkIgnoreBatteryOptimizationPermission(promise: Promise) {
        logger.i("Checking battery optimization")

        fun isIgnoringBatteryOptimizations(): Boolean {
            // The result is true only when this package is exempt from battery optimizations.
            val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager

            return powerManager.isIgnoringBatteryOptimizations(
                appContext.packageName,
            )
        }

        val ignoring = isIgnoringBatteryOptimizations()
        logger.i("Ignoring battery optimizations: $ignoring")

        promise.resolve(ignoring)
    }

    private companion object {
        const val MODULE_NAME = "PermissionsModule"

        // Android constants
        const val SCHEME_PACKAGE = "package"

        // Xiaomi specific string constants
        const val MIUI_SECURITY_CENTER_PACKAGE_NAME = "com.miui.securitycenter"
        private const val MIUI_PERMISSIONS_EDITOR_ACTIVITY_CLASS_NAME =
            "com.miui.permcenter.permissions.PermissionsEditorActivity"
        private const val MIUI_AUTO_START_MANAGEMENT_ACTIVITY_CLASS_NAME =
            "com.miui.permcenter.autostart.AutoStartManagementActivity"
        const val MIUI_ACTION = "miui.intent.action.APP_PERM_EDITOR"
        const val MIUI_EXTRA_NAME = "extra_pkgname"

        // The AppOpsManager operation value checked for the screen lock permission
        const val OP_INT_VALUE = 10020

        /**
         * The reflective lookup depends on this exact method name; any mismatch makes the
         * screen-lock check resolve false.
         */
        const val CHECK_OP_NO_THROW_METHOD_NAME = "checkOpNoThrow"
    }
}
