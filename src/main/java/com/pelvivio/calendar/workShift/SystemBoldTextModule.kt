/*
 * Tells JavaScript whether the system bold text setting is on, first as a constant and then as
 * systemBoldTextChanged events. The module registers for configuration callbacks when it is
 * constructed and unregisters when the React instance is destroyed. Each configuration change is
 * compared with lastEnabled, so an event is emitted only when the value really changes.
 */
package com.pelvivio.calendar.workShift

import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Build

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule

class SystemBoldTextModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), ComponentCallbacks {

  private var lastEnabled = getBoldTextEnabled()

  init {
    reactContext.registerComponentCallbacks(this)
  }

  override fun getName(): String = "SystemBoldTextModule"

  override fun getConstants(): Map<String, Any> =
    mapOf("initialBoldTextEnabled" to getBoldTextEnabled())

  override fun onCatalystInstanceDestroy() {
    reactContext.unregisterComponentCallbacks(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    val enabled = getBoldTextEnabled()
    if (lastEnabled != enabled) {
      lastEnabled = enabled
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("systemBoldTextChanged", enabled)
    }
  }

  override fun onLowMemory() {
  }

  private fun getBoldTextEnabled(): Boolean {
    // Before Android 12 (API 31) the font weight adjustment is not read, so bold text is reported
    // as off.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false

    return reactContext.resources.configuration.fontWeightAdjustment > 0
  }
}
