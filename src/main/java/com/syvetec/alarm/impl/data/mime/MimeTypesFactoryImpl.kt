/*
 * Decodes a JSON array of MIME type strings into a set, logging and returning an empty set on
 * failure, so callers always get a non-null set.
 */
package com.syvetec.alarm.impl.data.mime

import com.syvetec.alarm.impl.utils.log.Logger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class MimeTypesFactoryImpl(
    private val json: Json,
    private val logger: Logger
) : MimeTypesFactory {

    override fun createMimeTypes(mimeTypesJson: String): Set<String> {
        val result = runCatching { json.decodeFromString<Set<String>>(mimeTypesJson) }
        result.exceptionOrNull()?.let { throwable ->
            logger.e(arrayOf("Failed to create mime types", "mimeTypesJson = $mimeTypesJson"), throwable)
        }
        // A decode failure also yields an empty set, the same result as an empty JSON array.
        return result.getOrDefault(emptySet())
            .also { mimeTypes -> logger.i("mimeTypes = $mimeTypes") }
    }

}
