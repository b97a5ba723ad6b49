package com.syvetec.alarm.impl.domain

import kotlinx.datetime.Instant

/** Anything that the alarm manager can schedule. */
interface Alarm {
    val triggerAt: Instant
}
