/*
 * Runs the AlarmRingtone module from a started React host. It checks the volume the module
 * reports, and playing and stopping an alarm ringtone from a given URI, from the default alarm
 * URI, or with neither available.
 */
package com.pelvivio.calendar.workShift

import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AlarmRingtoneModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = startHost().getNativeModule("AlarmRingtone")!!

    init {
        // Robolectric's media player plays only media that it is told of.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    @Test
    fun volumeIsTheAlarmStreamsShareOfItsMaximum() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Sets the alarm stream to 5. The answer must be that level's share of the stream maximum,
        // compared within 1e-9: with a maximum of 7, for example, it would be 5/7, about 0.714.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        val answer = callReactMethod(module, "getSystemVolume").single() as Double
        assertEquals(5.0 / audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), answer, 1e-9)
    }

    @Test
    fun playsTheGivenOrDefaultRingtoneAndRejectsWhenThereIsNone() {
        assertEquals(listOf(true), callReactMethod(module, "playAlarmRingtone", "content://media/internal/audio/media/5"))
        assertEquals(listOf(true), callReactMethod(module, "stopAlarmRingtone"))

        // Given null, with no default alarm ringtone set yet, the promise rejects with code
        // NO_URI.
        assertEquals(
            listOf(mapOf("code" to "NO_URI", "message" to "Alarm ringtone URI not found")),
            callReactMethod(module, "playAlarmRingtone", null),
        )
        // Once a default alarm URI is set, an empty string falls back to it and the ringtone
        // plays.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, Uri.parse("content://media/internal/audio/media/7"))
        assertEquals(listOf(true), callReactMethod(module, "playAlarmRingtone", ""))
        assertEquals(listOf(true), callReactMethod(module, "stopAlarmRingtone"))
    }
}
