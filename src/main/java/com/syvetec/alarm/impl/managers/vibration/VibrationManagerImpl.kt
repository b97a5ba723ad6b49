/*
 * Starts and stops device vibration through the injected Vibrator, choosing the call by API level.
 * API 33 and above pair a VibrationEffect waveform with AudioAttributesDefaults. API 26–32
 * pair the waveform with locally built alarm-usage attributes. Older versions use the deprecated
 * pattern call. Both start and stop check hasVibrator first; when it is false, they only log an
 * error.
 */
package com.syvetec.alarm.impl.managers.vibration

import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import com.syvetec.alarm.impl.utils.log.Logger

/**
 * Implementation of [VibrationManager]
 * @property vibrator [Vibrator] in the device
 * @property logger Logger class implementation
 */
internal class VibrationManagerImpl(
    private val vibrator: Vibrator,
    private val logger: Logger,
) : VibrationManager {

    /**
     * Creates and loads parameters for [AudioAttributes] of sound
     */
    private fun createAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()
    }

    override fun start(timings: LongArray, repeat: Int) {
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(
                    VibrationEffect.createWaveform(
                        timings,
                        repeat
                    ),
                    AudioAttributesDefaults.createAttributes()
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createWaveform(
                        timings,
                        repeat
                    ),
                    createAudioAttributes()
                )
            } else {
                // With the interface defaults [0, 500, 300] and
                // repeat 1, the pattern waits 0 ms, vibrates 500 ms and pauses 300 ms. It then
                // loops from index 1 until stop is called.
                @Suppress("DEPRECATION")
                vibrator.vibrate(timings, repeat, createAudioAttributes())
            }

            logger.i("Vibration started")
        } else {
            logger.e("Unable to start the vibrator", "The device does not have a vibrator")
        }
    }

    override fun stop() {
        if (vibrator.hasVibrator()) {
            vibrator.cancel()
            logger.i("Vibration stopped")
        } else {
            logger.e("Unable to stop the vibrator", "The device does not have a vibrator")
        }
    }
}
