/*
 * The JavaScript-facing spec of the PeldaVan module: the two promise methods that PeldaVanModule
 * implements.
 */
package com.peldavan

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

abstract class NativePeldaVanSpec(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    @ReactMethod
    abstract fun detectProxy(promise: Promise)

    @ReactMethod
    abstract fun detectVPN(promise: Promise)
}
