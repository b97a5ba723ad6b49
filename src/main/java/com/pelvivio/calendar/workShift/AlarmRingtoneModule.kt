/*
 * Exposes to JavaScript the alarm stream volume and one alarm ringtone that can be started and
 * stopped. The ringtone field is the only state, shared by the play and stop paths. Playing always
 * stops and drops the previous ringtone first. Each bridge method settles its promise exactly
 * once, either by resolving or by rejecting.
 */
package com.pelvivio.calendar.workShift

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AlarmRingtoneModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Holds the ringtone that is currently playing, or null. It is set only in
     * playRingtoneInternal and cleared only in stopRingtoneInternal, so the module holds at most
     * one ringtone.
     */
    private var ringtone: Ringtone? = null

    override fun getName() = "AlarmRingtone"


    /**
     * Resolves the alarm stream volume as a fraction of its maximum, for example 5 of 7 gives
     * about 0.714. It falls back to 1.0 when the audio service is missing or the maximum is not
     * positive, which also avoids dividing by zero.
     */
    @ReactMethod
    fun getSystemVolume(promise: Promise) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return promise.resolve(1.0)

            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            if (maxVolume <= 0) return promise.resolve(1.0)

            val current = audioManager.getStreamVolume(AudioManager.STREAM_ALARM).toDouble()
            promise.resolve(current / maxVolume)

        } catch (e: Exception) {
            promise.reject("Failed to GET system volume", e)
        }
    }

    @ReactMethod
    fun playAlarmRingtone(uriString: String?, promise: Promise) {
        try {
            // A null or empty string falls back to the user's default alarm sound. That lookup can
            // return null, which is rejected below with NO_URI.
            val uri = if (!uriString.isNullOrEmpty()) {
                Uri.parse(uriString)
            } else {
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
            }

            if (uri == null) {
                promise.reject("NO_URI", "Alarm ringtone URI not found")
                return
            }

            playRingtoneInternal(uri)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("Failed to PLAY alarm ringtone", e)
        }
    }

    @ReactMethod
    fun stopAlarmRingtone(promise: Promise) {
        try {
            stopRingtoneInternal()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("Failed to STOP default alarm ringtone", e)
        }
    }

    /**
     * Stops the old ringtone first, so repeated play calls never leave an earlier sound running
     * without a reference to stop it. The alarm usage is set before play() so the sound uses the
     * alarm volume.
     */
    private fun playRingtoneInternal(uri: Uri) {
        stopRingtoneInternal()
        ringtone = RingtoneManager.getRingtone(context, uri).apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            play()
        }
    }

    /**
     * Errors from stop() are swallowed and the field is always cleared, so stopAlarmRingtone
     * resolves true even when there was nothing to stop or stopping failed.
     */
    private fun stopRingtoneInternal() {
        try {
            ringtone?.stop()
        } catch (_: Exception) {
        } finally {
            ringtone = null
        }
    }
}
