/*
 * Builds the vibration waveform of an alarm from alternating off and on durations.
 */
package e1

import android.os.Build
import android.os.VibrationEffect
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.O)
object VibrationEffectFactory {
    /** Plays the timings, then loops from index [repeat] until cancelled; -1 repeats nothing. */
    fun createWaveform(timings: LongArray, repeat: Int): VibrationEffect = VibrationEffect.createWaveform(timings, repeat)
}
