/*
 * Encodes a SetAlarmResultDto into a JSON string with the injected Json, logging the input and any
 * encoding failure. runCatching captures encoding exceptions, so callers get null instead of a
 * thrown error and must handle that case.
 */
package com.syvetec.alarm.impl.data.result

import com.syvetec.alarm.impl.utils.log.Logger
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class SetAlarmResultJsonStringFactoryImpl(
    private val json: Json,
    private val logger: Logger
) : SetAlarmResultJsonStringFactory {

    override fun createSetAlarmResultJsonString(setAlarmResultDto: SetAlarmResultDto): String? {
        logger.i(
            "Create a SetAlarmResultDto JSON String from SetAlarmResultDto",
            "setAlarmResultDto = $setAlarmResultDto"
        )
        val result = runCatching { json.encodeToString(setAlarmResultDto) }
        result.exceptionOrNull()?.let { throwable ->
            logger.e(
                arrayOf("Failed to create SetAlarmResultDto JSON String", "setAlarmResultDto = $setAlarmResultDto"),
                throwable
            )
        }
        // The success message is logged even when encoding failed, then reading "jsonString =
        // null".
        return result.getOrNull()
            .also { jsonString ->
                logger.i("SetAlarmResultDto JSON String has been successfully created", "jsonString = $jsonString")
            }
    }

}
