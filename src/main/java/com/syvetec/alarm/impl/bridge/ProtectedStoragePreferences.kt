/*
 * Keeps the alarms that JS hands over, so that the next one can be scheduled without JS.
 */
package com.syvetec.alarm.impl.bridge

import com.syvetec.alarm.impl.domain.ReactAlarm
import kotlin.time.Duration

interface ProtectedStoragePreferences {
    fun add(data: String?)

    fun remove(ids: String?)

    fun clear()

    /** The first stored alarm not yet due; the ones before it are dropped. */
    fun next(): ReactAlarm?

    fun snooze(uuid: String, additionalTime: Duration)
}
