/*
 * Stand-in for React Native's DeviceEventManagerModule (the real one is joined to native code
 * that does not load on this JVM). Only its event emitter interface is used: ReactContext's
 * getJSModule hands each emit to the listeners that play the JavaScript side.
 */
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
