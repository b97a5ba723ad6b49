/*
 * Supplies the device Vibrator, resolved only on first access to vibrator. API 31 and above take
 * the default vibrator from VibratorManager, earlier versions fetch VIBRATOR_SERVICE, and the
 * result is logged with hasVibrator and the API level.
 */
package com.syvetec.alarm.impl.managers.vibration

import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager

import com.syvetec.alarm.impl.utils.log.Logger

/**
 * Implementation of [VibratorHolder]
 * @property appContext Application [Context] for alarm work
 * @property logger Logger class implementation
 */
internal class VibratorHolderImpl(
    context: Context,
    private val logger: Logger,
) : VibratorHolder {

    private val appContext = context.applicationContext

    /**
     * Because the property is lazy, the service lookup and the log line happen only once, on the
     * first read.
     */
    override val vibrator: Vibrator by lazy {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                val vibratorManager =
                    appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            }
            else -> {
                // This branch calls getSystemService on the constructor's context rather than on
                // appContext.
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        }.also { result ->
            logger.i(
                "Android vibrator created",
                "hasVibrator = ${result.hasVibrator()}",
                "API version = ${Build.VERSION.SDK_INT}",
            )
        }
    }
}
