/*
 * Exposes to JavaScript a method that sends one broadcast, using the action defined in
 * BroadcastConstants and limited to the package set on the intent.
 */
package com.pelvivio.calendar.workShift

import android.content.Intent
import android.util.Log

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import core.BroadcastConstants

class BroadcastSender(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "BroadcastSender"
    }

    /**
     * Sends a broadcast with a custom action.
     */
    @ReactMethod
    private fun sendBroadcast() {
        // Any receiver must filter on this same shared constant to get the broadcast.
        val action = BroadcastConstants.ACTION
        val intent = Intent(action)
        intent.setPackage("has_to_be_changed")
        reactApplicationContext.sendBroadcast(intent)
        Log.d("BroadcastSender", "Broadcast sent with action: $action")
    }
}
