/*
 * Sends each message to Android's log under one tag and also appends it to a text file in
 * device-protected storage. Both i and e pass through log, which joins the message parts and
 * writes one timestamped line per call. The file is created lazily on first use. shareLogs hands
 * that same file to another app through a FileProvider share intent.
 */
package com.syvetec.alarm.impl.utils.log

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.FileProvider

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime

import java.io.File
import java.io.FileWriter

class LoggerImpl(context: Context) : Logger {

    private val protectedStorageContext = context.createDeviceProtectedStorageContext()

    /**
     * Recomputed on every read, so each line gets the current UTC time as
     * year-month-day_hour-minute-second, while the file name keeps the value read at creation.
     */
    private val formattedLocalDateTime: String
        get() {
            val dateTimeFormatter = LocalDateTime.Format {
                year()
                char('-')
                monthNumber()
                char('-')
                dayOfMonth()
                char('_')
                hour()
                char('-')
                minute()
                char('-')
                second()
            }
            return Clock.System.now()
                .toLocalDateTime(TimeZone.UTC)
                .format(dateTimeFormatter)
        }

    // One log file per instance; files left from earlier runs are deleted first
    private val file by lazy {
        val fileName = "${FILE_PREFIX}_$formattedLocalDateTime.txt"
        val fileDir = File(protectedStorageContext.filesDir.path, "logs")
            .apply {
                if (!exists()) {
                    mkdir()
                }
            }
        // Errors while clearing are swallowed so logging still proceeds; listFiles yields null
        // when the directory cannot be listed.
        runCatching {
            fileDir.listFiles()?.forEach { it.delete() }
        }
        File(fileDir, fileName)
    }

    /**
     * Parts are joined with ". ", so i("start", "id 3") logs "start. id 3", first to Logcat, then
     * to the file.
     */
    private fun log(logFunction: (tag: String, message: String, throwable: Throwable?) -> Unit, e: Throwable?, vararg messages: String) {
        messages.asList().joinToString(separator = ". ")
            .also {
                logFunction(LOG_TAG, it, e)
                // Append mode keeps earlier lines; use closes the writer after every line.
                FileWriter(file, true).use { writer ->
                    writer.append(formattedLocalDateTime + " | " + it)
                    writer.append(System.lineSeparator())
                }
            }
    }

    override fun e(arguments: Array<String>, cause: Throwable?) {
        log(Log::e, cause, *arguments)
    }

    override fun i(vararg arguments: String) {
        log(Log::i, null, *arguments)
    }

    /**
     * Reading file here runs the lazy setup if nothing was logged yet, which also empties the logs
     * directory.
     */
    override fun shareLogs() {
        val context: Context = protectedStorageContext.applicationContext
        runCatching {
            // If getUriForFile throws, the error is logged instead of sharing.
            FileProvider.getUriForFile(protectedStorageContext, context.packageName + ".FileProvider", file)
        }.onSuccess { uri ->
            val intent = Intent(Intent.ACTION_SEND)
            // Started from the application context, with read access to the shared file granted
            intent.flags += Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.type = context.contentResolver.getType(uri)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            context.startActivity(intent)
        }.onFailure {
            this.e(arrayOf("Unable to share log file"), it)
        }
    }

    private companion object {
        const val LOG_TAG = "ALARM_SDK"
        const val FILE_PREFIX = "alarm-sdk-logs"
    }
}
