/*
 * Exposes alarm storage, alarm setting, ringtone picking and a readiness signal to JS under the
 * name "AlarmModule". Storage calls pass the raw JSON strings from JS straight to
 * ProtectedStoragePreferences. Alarm setting goes through AlarmSetter and then ReactObjectFactory
 * before the result reaches the callback. onReady is the link back to JS: it builds the
 * RequestAlarmJsCodeExecutor and completes the shared deferred, so anything awaiting that deferred
 * waits until JS has called onReady. Every method except onGetRingtoneUri is blocking synchronous
 * and runs on the calling bridge thread.
 */
package com.syvetec.alarm.impl.bridge

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.syvetec.alarm.api.AlarmSetter
import com.syvetec.alarm.impl.bridge.js.RequestAlarmJsCodeExecutor
import com.syvetec.alarm.impl.data.mime.MimeTypesFactory
import com.syvetec.alarm.impl.domain.ReactObjectFactory
import com.syvetec.alarm.impl.presentation.ringtone.RingtoneSelectorLauncher
import com.syvetec.alarm.impl.utils.log.Logger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AlarmReactModule internal constructor(
    reactContext: ReactApplicationContext,
    private val appScope: CoroutineScope,
    private val ringtoneSelectorLauncher: RingtoneSelectorLauncher,
    private val mimeTypesFactory: MimeTypesFactory,
    private val logger: Logger,
    private val json: Json,
    private val jsCodeExecutorDeferred: CompletableDeferred<RequestAlarmJsCodeExecutor>,
    private val alarmSetter: AlarmSetter,
    private val protectedStoragePreferences: ProtectedStoragePreferences,
    private val reactObjectFactory: ReactObjectFactory,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * The constructor parameter would otherwise only reach the superclass, so it is kept here for
     * onReady to pass to the executor.
     */
    private val reactContext = reactContext

    override fun getName() = MODULE_NAME

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun onAddAlarms(jsonString: String?, callback: Callback) {
        protectedStoragePreferences.add(jsonString)

        // Invoke callback with a serialized Unit
        callback.invoke(json.encodeToString(Unit))
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun onClearAlarms() {
        // Returns nothing to JS, so the caller gets no confirmation that storage was cleared.
        protectedStoragePreferences.clear()
    }

    @ReactMethod(isBlockingSynchronousMethod = false)
    fun onGetRingtoneUri(jsonString: String, callback: Callback) {
        logger.i("React caused the ringtone to be set", "jsonString = $jsonString")

        // Work runs in appScope, so this bridge method returns at once and the callback fires
        // later, from whatever thread the scope uses.
        appScope.launch {
            // The JSON string from JS describes the MIME types that are offered in the picker.
            val mimeTypes = mimeTypesFactory.createMimeTypes(jsonString)
            val selectedUri = ringtoneSelectorLauncher.launch(mimeTypes)
            // When nothing is selected, the callback receives null instead of a URI string.
            callback.invoke(selectedUri?.toString())
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun onReady() {
        logger.i("React is ready")

        // CompletableDeferred.complete only succeeds once: if JS calls onReady twice, the second
        // executor is built but discarded, and waiters keep the first one.
        val jsCodeExecutor =
            RequestAlarmJsCodeExecutor(reactContext, logger, reactObjectFactory, json)
        jsCodeExecutorDeferred.complete(jsCodeExecutor)
    }

    @ReactMethod(isBlockingSynchronousMethod = true)

    fun onRemoveAlarms(jsonString: String?, callback: Callback) {
        // Mirrors onAddAlarms: the possibly null JSON goes straight to storage, and a serialized
        // Unit goes back to JS.
        protectedStoragePreferences.remove(jsonString)

        // Invoke callback with a serialized Unit
        callback.invoke(json.encodeToString(Unit))
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun onSetAlarm(jsonString: String?, callback: Callback) {
        // AlarmSetter parses the JSON itself; the result is only turned into a React object, and
        // the callback receives its value.
        val resultJson = alarmSetter.setAlarm(jsonString)

        val reactObject = reactObjectFactory.createReactObject(resultJson)

        callback.invoke(reactObject.value)
    }

    private companion object {
        const val MODULE_NAME = "AlarmModule"
    }
}
