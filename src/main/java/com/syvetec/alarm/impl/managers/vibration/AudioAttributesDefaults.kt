/*
 * The audio attributes that alarm vibration is played with.
 */
package com.syvetec.alarm.impl.managers.vibration

import android.media.AudioAttributes

object AudioAttributesDefaults {
    fun createAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
}
