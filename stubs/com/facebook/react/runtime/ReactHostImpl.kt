/*
 * Stand-in for React Native's bridgeless host and its JavaScript runtimes (Hermes, JSC are native
 * code that does not load on this JVM). The host keeps its delegate, with the packages and the
 * bundle name, and on start creates the packages' native modules over one ReactApplicationContext,
 * after the core module that ends headless JS tasks.
 */
package com.facebook.react.runtime

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.jstasks.HeadlessJsTaskSupportModule

class ReactHostImpl(
    private val context: Context,
    val reactHostDelegate: DefaultReactHostDelegate,
    private val componentFactory: ComponentFactory,
    private val allowPackagerServerAccess: Boolean,
    private val useDevSupport: Boolean,
) : ReactHost {
    override var currentReactContext: ReactApplicationContext? = null
        private set

    /** Every module that the delegate's packages created, empty before [start]. */
    var nativeModules: List<NativeModule> = emptyList()
        private set

    @Synchronized
    override fun start() {
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        nativeModules = listOf(HeadlessJsTaskSupportModule(reactContext)) +
            reactHostDelegate.reactPackages.flatMap { it.createNativeModules(reactContext) }
        currentReactContext = reactContext
    }

    fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }
}

abstract class JSRuntimeFactory

class JSCInstance : JSRuntimeFactory()
