package com.syvetec.alarm.impl.data.mime

/** Reads a JSON array of MIME types. */
interface MimeTypesFactory {
    fun createMimeTypes(mimeTypesJson: String): Set<String>
}
