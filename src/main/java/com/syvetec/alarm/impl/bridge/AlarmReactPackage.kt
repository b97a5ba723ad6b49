/*
 * Registers this library's native modules with React Native. There are four: the alarm module, the
 * permissions module, the share module and the SDK-version module. It provides no view managers.
 * Its only state is its constructor arguments. Each createNativeModules call builds new module
 * instances, but they share the same logger and, for AlarmReactModule, the same scope, Json,
 * storage and deferred executor. Because that deferred is shared, whichever AlarmReactModule
 * instance receives onReady from JS completes it for every consumer that holds the package's
 * deferred.
 */
package com.syvetec.alarm.impl.bridge

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.syvetec.alarm.api.AlarmSetter
import com.syvetec.alarm.impl.bridge.js.RequestAlarmJsCodeExecutor
import com.syvetec.alarm.impl.data.mime.MimeTypesFactory
import com.syvetec.alarm.impl.domain.ReactObjectFactory
import com.syvetec.alarm.impl.presentation.ringtone.RingtoneSelectorLauncher
import com.syvetec.alarm.impl.utils.log.Logger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

/**
 * An implementation of [ReactPackage] which creates a list of modules for usage in JS React code.
 *
 * @property appScope The [CoroutineScope] in which the ringtone selection is launched.
 * @property ringtoneSelectorLauncher An [RingtoneSelectorLauncher] that launches the Ringtone Selector
 *     for the user to select a ringtone.
 * @property mimeTypesFactory A [MimeTypesFactory] that creates a [Set] of MIME types from its JSON representation.
 * @property logger A [Logger] instance for logging.
 * @property json The [Json] instance passed to [AlarmReactModule].
 * @property jsCodeExecutorDeferred Completed with a [RequestAlarmJsCodeExecutor] once React is ready.
 * @property alarmSetter Used to set the Alarm.
 * @property protectedStoragePreferences Contains functions to add/remove Alarm instances from storage.
 * @property reactObjectFactory Used to create React objects.
 */
class AlarmReactPackage internal constructor(
    private val appScope: CoroutineScope,
    private val ringtoneSelectorLauncher: RingtoneSelectorLauncher,
    private val mimeTypesFactory: MimeTypesFactory,
    private val logger: Logger,
    private val json: Json,
    private val jsCodeExecutorDeferred: CompletableDeferred<RequestAlarmJsCodeExecutor>,
    private val alarmSetter: AlarmSetter,
    private val protectedStoragePreferences: ProtectedStoragePreferences,
    private val reactObjectFactory: ReactObjectFactory,
) : ReactPackage {
    /**
     * @param reactContext A [ReactApplicationContext] instance used
     *     to create instances of [com.facebook.react.bridge.ReactContextBaseJavaModule].
     */
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf<NativeModule>(
        AlarmReactModule(
            reactContext = reactContext,
            appScope = appScope,
            ringtoneSelectorLauncher = ringtoneSelectorLauncher,
            mimeTypesFactory = mimeTypesFactory,
            logger = logger,
            json = json,
            jsCodeExecutorDeferred = jsCodeExecutorDeferred,
            alarmSetter = alarmSetter,
            protectedStoragePreferences = protectedStoragePreferences,
            reactObjectFactory = reactObjectFactory,
        ),

        PermissionsReactModule(reactContext, logger),

        AlarmShareModule(reactContext, logger),

        AlarmSdkVersionModule(reactContext),
    ).toMutableList()

    /**
     * Returns a [List] of view managers; this package provides none, so the list is empty.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        // A new empty mutable list is returned on each call, so callers may add to it without
        // affecting later calls.
        return mutableListOf()
    }

    /**
     * Looks up a module instance by name; always returns `null`.
     *
     * @param name a string of the entry we are looking for.
     *
     * @param reactContext the application context.
     */
    @Suppress("unused")
    fun getModule(
        name: String,
        reactContext: ReactApplicationContext,
    ): NativeModule? = null
}
