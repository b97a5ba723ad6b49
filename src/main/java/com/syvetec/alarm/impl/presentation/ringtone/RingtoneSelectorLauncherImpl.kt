/*
 * Lets the user pick an audio file through the start-for-result helper, then tries to keep lasting
 * read access to the returned content URI. launch suspends until the helper returns and gives back
 * that URI even if the permission step fails, or null when nothing came back.
 */
package com.syvetec.alarm.impl.presentation.ringtone

import android.content.Context
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContracts

import com.syvetec.alarm.impl.utils.activity.StartForResultHelper
import com.syvetec.alarm.impl.utils.log.Logger

/**
 * [RingtoneSelectorLauncher] implementation launching the system ringtone selection screen.
 *
 * @property appContext Application context.
 * @property startForResultHelper Executes the operation to launch the system ringtone selection screen.
 * @property logger Logger creating records in the application logs.
 */
class RingtoneSelectorLauncherImpl(
    context: Context,
    private val startForResultHelper: StartForResultHelper,
    private val logger: Logger,
) : RingtoneSelectorLauncher {
    /**
     * Only the application context is kept, so the instance does not hold on to the context it was
     * built with.
     */
    private val appContext = context.applicationContext

    override suspend fun launch(mimeTypes: Set<String>): Uri? {
        logger.i("The ringtone selection screen has been launched", "mimeTypes = $mimeTypes")
        // An empty set falls back to all audio types
        val types = mimeTypes.ifEmpty { null }?.toTypedArray() ?: arrayOf(ALL_AUDIO_MIME_TYPE)
        logger.i("The following MIME types will be used: ${types.contentToString()}")
        val contentUri = startForResultHelper.startActivityForResult(
            ActivityResultContracts.OpenDocument(),
            types,
        )

        if (contentUri != null) {
            runCatching {
                // A persisted grant keeps read access after the app restarts; if this throws, the
                // error is logged and the URI is still returned.
                appContext.contentResolver.takePersistableUriPermission(contentUri, FLAG_GRANT_READ_URI_PERMISSION)
            }.onFailure { cause ->
                logger.e("Permission to read file not granted", "contentUri = $contentUri", throwable = cause)
            }
        } else {
            logger.e("Content URI is null")
        }

        return contentUri
    }

    private companion object {
        const val ALL_AUDIO_MIME_TYPE = "audio/*"
    }
}
