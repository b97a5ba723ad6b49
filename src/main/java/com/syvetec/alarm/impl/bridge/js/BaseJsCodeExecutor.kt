/*
 * Sends events to the JavaScript side through React Native's device event emitter. Subclasses
 * supply the event name and turn their parameter into a JSON string. execute wraps that string
 * with ReactObjectFactory, emits it and logs it, or logs an error if building the string throws.
 */
package com.syvetec.alarm.impl.bridge.js

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.syvetec.alarm.impl.domain.ReactObjectFactory
import com.syvetec.alarm.impl.utils.log.Logger

abstract class BaseJsCodeExecutor<in T> constructor(
    private val reactContext: ReactApplicationContext,
    private val logger: Logger,
    private val reactObjectFactory: ReactObjectFactory
) : JsCodeExecutor<T> {
    override fun execute(param: T?) {
        // Only building the JSON is guarded here: exceptions from emit or from logging propagate,
        // and a null JSON string is still passed on and emitted.
        runCatching {
            createParamJson(param)
        }.onSuccess { paramJson ->
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(methodName, reactObjectFactory.createReactObject(paramJson).value)
            logger.i(
                "JS code called",
                "methodName = $methodName",
                "paramJson = $paramJson"
            )
        }.onFailure { error ->
            logger.e(
                "An error occurred while creating a parameter for the JS method",
                "param = $param",
                "methodName = $methodName",
                throwable = error
            )
        }
    }

    abstract val methodName: String
    abstract fun createParamJson(param: T?): String?
}
