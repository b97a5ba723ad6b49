/*
 * Stand-in for React Native's ReactContext and ReactApplicationContext. The real ones talk to the
 * JavaScript engine through native code (JNI) that does not load on this JVM. This one is a plain
 * ContextWrapper: it tracks the resumed activity, and a JS module got from getJSModule hands each
 * call (such as RCTDeviceEventEmitter.emit(name, data)) to the listeners added with
 * addJSEventListener, which play the JavaScript side.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
    private val jsEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
    private var resumedActivity: WeakReference<Activity>? = null

    init {
        (base.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) {
                    resumedActivity = WeakReference(activity)
                }

                override fun onActivityDestroyed(activity: Activity) {
                    if (resumedActivity?.get() === activity) resumedActivity = null
                }

                override fun onActivityCreated(activity: Activity, state: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            },
        )
    }

    val currentActivity: Activity?
        get() = resumedActivity?.get()

    /** Each listener gets the JS method's first argument as the name and the second as data. */
    fun addJSEventListener(listener: (String, Any?) -> Unit) {
        jsEventListeners.add(listener)
    }

    fun <T> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { proxy, method, args ->
                when (method.name) {
                    "toString" -> jsInterface.simpleName
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.get(0)
                    else -> {
                        val name = args?.getOrNull(0)?.toString() ?: method.name
                        jsEventListeners.forEach { it(name, args?.getOrNull(1)) }
                        null
                    }
                }
            },
        )
}

class ReactApplicationContext(context: Context) : ReactContext(context)

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

    fun onNewIntent(intent: Intent)
}
