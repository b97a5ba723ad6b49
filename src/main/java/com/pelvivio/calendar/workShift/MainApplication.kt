/*
 * Serves as the Application that gives React Native its host and gives other code a shared
 * AlarmSdk. The reactHost getter builds a ReactHostImpl only while ReactHostHolder is empty,
 * stores it there, and returns the stored host on every call. AlarmSdk is created lazily under a
 * lock, and onCreate reads it once so it is built at startup.
 */
package com.pelvivio.calendar.workShift

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.JSCInstance
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.syvetec.alarm.api.AlarmSdk

import holder.ReactHostHolder

import host.NativeHost

import modules.ModuleDelegateBuilder

import core.AppReactNativeHost

import kotlinx.coroutines.MainScope

class MainApplication : Application(), ReactApplication,AlarmSdk.Provider {

  override val reactNativeHost: NativeHost = AppReactNativeHost(this)
  /**
   * SYNCHRONIZED means that if several threads ask at the same time on first access, only one
   * AlarmSdk is created.
   */
  private val alarmSdkLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    AlarmSdk.create(this, AlarmSdk.Dependencies(appScope = MainScope()))
  }
  override val alarmSdk: AlarmSdk
    get() = alarmSdkLazy.value

  override val reactHost: ReactHost
    get() {
      val app = applicationContext
      // This is always true, so the Hermes runtime is chosen and the JSC branch is never taken.
      val isHermesEnabled: Boolean? = true
      val runtimeFactory: JSRuntimeFactory = if (isHermesEnabled == false) {
        JSCInstance()
      } else {
        HermesInstance()
      }
      // The packages, runtime factory and handler are built on every access, but they are used
      // only when the host is first created.
      val turboManagers = reactNativeHost.getPackages()
      // Rethrows any exception that reaches the host delegate.
      val exceptionHandler: (Exception) -> Unit = { throw it }
      // The host is created once and reused on later calls
      if (ReactHostHolder.reactHost == null) {
        val bundleLoader: JSBundleLoader =
          JSBundleLoader.createAssetLoader(app, "assets://index.android.bundle", true)
        val delegateBuilder = ModuleDelegateBuilder()
        delegateBuilder.moduleList = ArrayList()
        val hostDelegate =
          DefaultReactHostDelegate("index", bundleLoader, turboManagers, runtimeFactory, exceptionHandler, delegateBuilder)
        val componentFactory = ComponentFactory()
        DefaultComponentsRegistry.register(componentFactory)
        ReactHostHolder.reactHost = ReactHostImpl(
          app,
          hostDelegate,
          componentFactory,
          true,
          false
        )
      }
      // Non-null at this point, because the block above fills the holder when it is empty.
      return ReactHostHolder.reactHost!!
    }

  override fun onCreate() {
    super.onCreate()
    // Must run before React Native loads its native libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    alarmSdk // kick off initialization
  }
}
