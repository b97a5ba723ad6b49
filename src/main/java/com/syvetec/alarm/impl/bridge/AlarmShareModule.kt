/*
 * Lets JS ask the shared Logger to share its logs, under the module name "AlarmShareModule"; all
 * behaviour lives in the logger.
 */
package com.syvetec.alarm.impl.bridge

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.syvetec.alarm.impl.utils.log.Logger

class AlarmShareModule internal constructor(
    reactContext: ReactApplicationContext,
    private val logger: Logger,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = MODULE_NAME

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun shareLogs(callback: Callback) {
        // Everything about what is shared and how is decided by Logger.shareLogs.
        logger.shareLogs()
        callback.invoke()
    }

    private companion object {
        const val MODULE_NAME = "AlarmShareModule"
    }
}
