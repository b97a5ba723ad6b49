/*
 * Public interface of the alarm library, exposing an alarm setter and a React Native package
 * factory; the companion create returns an AlarmSdkComponent built from a context and
 * Dependencies, and Provider lets a holder expose one instance.
 */
package com.syvetec.alarm.api

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.syvetec.alarm.impl.di.AlarmSdkComponent
import kotlinx.coroutines.CoroutineScope

/**
 * Public entry point of the alarm library.
 */
interface AlarmSdk {

  val alarmSetter: AlarmSetter

  /** Creates the React Native package for the alarm module. */
  fun createAlarmReactPackage(reactContext: ReactApplicationContext): ReactPackage

  data class Dependencies(
    val appScope: CoroutineScope,
    val readyEventTimeoutMs: Long = 5_000L,
  )

  companion object {
    fun create(context: Context, dependencies: Dependencies): AlarmSdk =
      AlarmSdkComponent(context, dependencies)
  }

  interface Provider {
    val alarmSdk: AlarmSdk
  }
}
