package com.pelvivio.calendar.workShift

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import bootsplash.BootSplashState
import com.facebook.react.runtime.ReactHostImpl
import holder.ReactHostHolder
import org.robolectric.RuntimeEnvironment
import widgets.WidgetExecutor
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import org.robolectric.Shadows.shadowOf

/**
 * Plays the JavaScript side in tests: calls a module's @ReactMethod by name, as the bridge does
 * (the annotation may sit on a spec superclass, and the method may be private), hands it a Promise
 * or Callback, lets the main looper run, and returns what came back. A rejection is its
 * {code, message} map.
 */
fun callReactMethod(module: NativeModule, name: String, vararg args: Any?): List<Any?> {
    val answers = mutableListOf<Any?>()
    fun callback(receive: (Array<out Any?>) -> Unit) = object : Callback {
        override fun invoke(vararg args: Any?) = receive(args)
    }
    val method = generateSequence<Class<*>>(module.javaClass) { it.superclass }
        .flatMap { it.declaredMethods.asSequence() }
        .first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
    val given = args.iterator()
    val parameters = method.parameterTypes.map { type ->
        when (type) {
            Promise::class.java -> PromiseImpl(
                callback { answers.add(it.single()) },
                callback { answers.add((it.single() as ReadableMap).toHashMap()) },
            )
            Callback::class.java -> callback { answers.addAll(it) }
            Int::class.javaPrimitiveType -> (given.next() as Number).toInt()
            else -> given.next()
        }
    }
    method.isAccessible = true
    method.invoke(module, *parameters.toTypedArray())
    // Widget work runs on its own thread: let it finish, as JavaScript would wait for the promise.
    WidgetExecutor.executor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
    return answers
}

/**
 * Starts the app's React host as MainActivity would, after clearing what a new process would not
 * hold: Robolectric makes a new Application for each test, but Kotlin objects live on.
 */
fun startHost(): ReactHostImpl {
    ReactHostHolder.reactHost = null
    // FileProvider keeps each authority's roots, which lie in the last test's data directory.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    BootSplashState.themeResId = -1
    val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost as ReactHostImpl
    host.start()
    return host
}

/** Every event that the host's modules emit to JavaScript, as name to data. */
fun ReactHostImpl.events(): MutableList<Pair<String, Any?>> =
    mutableListOf<Pair<String, Any?>>().also { events -> currentReactContext!!.addJSEventListener { name, data -> events += name to data } }

/** Stores a value as JavaScript's AsyncStorage does (RKStorage, table catalystLocalStorage); null removes it. */
fun storeInAsyncStorage(context: Context, key: String, value: String?) {
    context.openOrCreateDatabase("RKStorage", Context.MODE_PRIVATE, null).use { database ->
        database.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        if (value == null) database.execSQL("DELETE FROM catalystLocalStorage WHERE key = ?", arrayOf(key))
        else database.execSQL("INSERT OR REPLACE INTO catalystLocalStorage (key, value) VALUES (?, ?)", arrayOf(key, value))
    }
}

/** The texts that a view shows, as a placed widget's views are read. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/**
 * Lists the manifest's widget providers as installed, as Android does (Robolectric leaves the list
 * empty), and has a broadcast that names a provider reach that provider alone, as on Android
 * (Robolectric also hands it to every receiver whose filter takes its action).
 */
fun installWidgetProviders(context: Context) {
    val flags = PackageManager.GET_RECEIVERS or PackageManager.GET_META_DATA
    val providers = context.packageManager.getPackageInfo(context.packageName, flags).receivers.orEmpty()
        .filter { it.metaData?.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) == true }
        .map { it.name }
    providers.forEach { name ->
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, name) }
        // Under the profile that the app asks for: none, which is the app's own.
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvidersForProfile(null, info)
    }
    shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.filter { it.broadcastReceiver.javaClass.name in providers }.forEach {
        it.context.unregisterReceiver(it.broadcastReceiver)
        it.context.registerReceiver(it.broadcastReceiver, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
    }
}
