/*
 * Stand-in for React Native's native-module base types. The real bridge finds @ReactMethod
 * methods and calls them from JavaScript through native code that does not load on this JVM; here
 * the host or a test calls them directly, and a Promise or Callback hands the answer back.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    protected val reactApplicationContext: ReactApplicationContext
        get() = reactContext

    protected val currentActivity: Activity?
        get() = reactContext.currentActivity

    open fun getConstants(): Map<String, Any>? = null

    open fun onCatalystInstanceDestroy() {}
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface Callback {
    fun invoke(vararg args: Any?)
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

/** Resolves through the first callback; rejects through the second with a {code, message} map. */
class PromiseImpl(private val resolve: Callback?, private val reject: Callback?) : Promise {
    override fun resolve(value: Any?) {
        resolve?.invoke(value)
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        val error = Arguments.createMap()
        error.putString("code", code)
        error.putString("message", message ?: throwable?.message ?: "Error not specified.")
        reject?.invoke(error)
    }
}

object UiThreadUtil {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        handler.post(runnable)
    }
}

/** Names where the JavaScript bundle is loaded from; this host runs no JavaScript itself. */
class JSBundleLoader private constructor(val sourceUrl: String) {
    companion object {
        @JvmStatic
        fun createAssetLoader(context: android.content.Context, assetUrl: String, loadSynchronously: Boolean) =
            JSBundleLoader(assetUrl)
    }
}
