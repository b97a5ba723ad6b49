/*
 * Supplies constants to JavaScript, and adds the system first day of week only when
 * SystemCalendarInfo returns a value.
 */
package com.pelvivio.calendar.workShift

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

import support.SystemCalendarInfo

class SettingsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "SettingsModule"

    override fun getConstants(): Map<String, Any> = buildMap<String, Any> {
        put("oldPackageName", "has_to_be_changed")

        // A null result leaves the key absent instead of mapping it to null.
        SystemCalendarInfo.firstDayOfWeek()?.let { put("systemFirstDayOfWeek", it) }
    }
}
