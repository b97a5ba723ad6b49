/*
 * Common contract for emitting an event to JavaScript; omitting the argument passes null.
 */
package com.syvetec.alarm.impl.bridge.js

internal interface JsCodeExecutor<in T> {
    fun execute(param: T? = null)
}
