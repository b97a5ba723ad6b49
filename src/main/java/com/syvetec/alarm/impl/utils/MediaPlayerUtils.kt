/*
 * Plays an alarm ringtone through one player held at file level, which every function here shares.
 * Starting always stops and releases any earlier player, builds a new one with alarm usage and
 * prepares it asynchronously. Once it is prepared, and again on each completion, replayRingtone
 * seeks to zero and starts it. A playback error or a failed start is logged and ends in release,
 * which leaves the reference null so that later null-safe calls do nothing.
 */
package com.syvetec.alarm.impl.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import com.syvetec.alarm.impl.utils.log.Logger

private const val MEDIA_CUSTOM_ANY_UNKNOWN_CODE = "MEDIA_CUSTOM_ANY_UNKNOWN_CODE"
private const val MEDIA_CUSTOM_ANY_UNKNOWN_ERROR = "MEDIA_CUSTOM_ANY_UNKNOWN_ERROR"
private const val MEDIA_ERROR_SYSTEM = "MEDIA_ERROR_SYSTEM"
/**
 * Compared against the extra code the error listener receives, not against the error type.
 */
private const val MEDIA_ERROR_SYSTEM_CODE = Int.MIN_VALUE
private const val MEDIA_ERROR_IO = "MEDIA_ERROR_IO"
private const val MEDIA_ERROR_MALFORMED = "MEDIA_ERROR_MALFORMED"
private const val MEDIA_ERROR_SERVER_DIED = "MEDIA_ERROR_SERVER_DIED"
private const val MEDIA_ERROR_TIMED_OUT = "MEDIA_ERROR_TIMED_OUT"
private const val MEDIA_ERROR_UNKNOWN = "MEDIA_ERROR_UNKNOWN"
private const val MEDIA_ERROR_UNSUPPORTED = "MEDIA_ERROR_UNSUPPORTED"

private var mediaPlayer: MediaPlayer? = null

private fun createMediaPlayer(context: Context, logger: Logger): MediaPlayer? {
    val apiVersion = Build.VERSION.SDK_INT
    logger.i("Creating a media player", "apiVersion = $apiVersion")
    // The constructor that takes a Context exists only from API 34, so older devices use the
    // no-argument one.
    return if (apiVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        MediaPlayer(context)
    } else {
        MediaPlayer()
    }
}

/**
 * Инициализация и запуск воспроизведения медиаплеера.
 */
internal fun initAndStartMediaPlayer(
    context: Context,
    ringtoneUri: Uri,
    volume: Float,
    logger: Logger,
) {
    logger.i(
        "Initialize and launch the media player",
        "ringtoneUri = $ringtoneUri",
        "volume = $volume"
    )
    // Keeps at most one ringtone playing: a player left from an earlier alarm is stopped and
    // released before the reference is replaced.
    stopAndReleaseMediaPlayer(logger)
    mediaPlayer = createMediaPlayer(context, logger)
    mediaPlayer?.reset()
    mediaPlayer?.isLooping = true
    mediaPlayer?.setAudioAttributes(
        AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()
    )
    mediaPlayer?.setOnPreparedListener {
        replayRingtone(logger)
    }
    mediaPlayer?.setOnCompletionListener {
        replayRingtone(logger)
    }
    // errorType is the listener's what value and errorCode is its extra; each maps to a fixed
    // name, and unknown values map to the custom fallbacks. For example, what =
    // MEDIA_ERROR_SERVER_DIED with extra = MEDIA_ERROR_IO logs those two names.
    mediaPlayer?.setOnErrorListener { _, errorType, errorCode ->
        val errorCodeName = when (errorCode) {
            MEDIA_ERROR_SYSTEM_CODE -> MEDIA_ERROR_SYSTEM
            MediaPlayer.MEDIA_ERROR_IO -> MEDIA_ERROR_IO
            MediaPlayer.MEDIA_ERROR_MALFORMED -> MEDIA_ERROR_MALFORMED
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> MEDIA_ERROR_TIMED_OUT
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> MEDIA_ERROR_UNSUPPORTED
            else -> MEDIA_CUSTOM_ANY_UNKNOWN_CODE
        }
        val errorTypeName = when (errorType) {
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> MEDIA_ERROR_SERVER_DIED
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> MEDIA_ERROR_UNKNOWN
            else -> MEDIA_CUSTOM_ANY_UNKNOWN_ERROR
        }
        logger.e(
            "An error occurred while performing an asynchronous operation on the media player",
            "errorType = $errorTypeName",
            "errorCode = $errorCodeName",
        )
        stopAndReleaseMediaPlayer(logger)
        // Чтобы не вызывался метод OnCompletionListener
        true
    }
    // Sets the same level on the left and right channels; MediaPlayer expects values from 0.0 to
    // 1.0.
    mediaPlayer?.setVolume(volume, volume)
    runCatching {
        mediaPlayer?.setDataSource(context, ringtoneUri)
        mediaPlayer?.prepareAsync()
    }.onSuccess {
        logger.i("Media player preparation completed successfully")
    }.onFailure {
        logger.e("Error while preparing media player", throwable = it)
        // The player was never started, so it is released without calling stop.
        releaseMediaPlayer(logger)
    }
}

private fun releaseMediaPlayer(logger: Logger) {
    logger.i("Freeing up media player resources")
    // Освобождаем ресурсы и убираем ссылку на плеер
    mediaPlayer?.release()
    mediaPlayer = null
}

private fun replayRingtone(logger: Logger) {
    logger.i("Let's start playing the ringtone")
    runCatching {
        // Перематываем в начало и запускаем воспроизведение
        mediaPlayer?.seekTo(0)
        mediaPlayer?.start()
    }.onFailure {
        logger.e("Error when trying to play ringtone from the beginning", throwable = it)
        stopAndReleaseMediaPlayer(logger)
    }
}

/**
 * Stopping a player that was never started can throw, so the failure is caught and logged and the
 * release still runs.
 */
internal fun stopAndReleaseMediaPlayer(logger: Logger) {
    logger.i("Stop the media player and free up resources")
    runCatching { mediaPlayer?.stop() }
        .onFailure { logger.e("Error while stopping media player", throwable = it) }
    releaseMediaPlayer(logger)
}
