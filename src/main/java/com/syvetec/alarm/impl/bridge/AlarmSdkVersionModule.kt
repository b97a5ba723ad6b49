/*
 * Gives JS a synchronous way to read the SDK version string through a callback, under the module
 * name "AlarmSdkVersionModule".
 */
package com.syvetec.alarm.impl.bridge

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AlarmSdkVersionModule internal constructor(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName() = MODULE_NAME

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getAlarmSdkVersion(callback: Callback) {
        // The version is the fixed literal here and is not read from build configuration.
        callback.invoke("1.0.0")
    }

    private companion object {
        const val MODULE_NAME = "AlarmSdkVersionModule"
    }
}
