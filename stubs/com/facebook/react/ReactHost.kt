/*
 * Stand-in for React Native's host types. The real host starts a JavaScript engine and the native
 * bridge, which do not load on this JVM; here the host only creates the packages' native modules
 * over one ReactApplicationContext, so that they can be called as JavaScript would.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<in Nothing, in Nothing>>
}

interface ReactHost {
    /** Null until [start] has made it. */
    val currentReactContext: ReactContext?

    /** Makes the context and the packages' modules, once. */
    fun start()
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost?
}

abstract class ReactNativeHost protected constructor(val application: Application) {
    protected abstract fun getPackages(): List<ReactPackage>
}
