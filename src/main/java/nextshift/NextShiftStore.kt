/*
 * The next shift that JavaScript hands over as JSON, kept in one file for the widgets and the live
 * update: {"locale": "en-GB", "liveUpdate": true, "shift": {"title": "Morning", "start": "2027-01-04T06:00:00Z"}}.
 */
package nextshift

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Locale

@Serializable
class Shift(val title: String, val start: String) {
    /** The start as an instant; the store takes only payloads where it parses. */
    fun startsAt(): Instant = Instant.parse(start)
}

@Serializable
class NextShift(val locale: String? = null, val liveUpdate: Boolean = false, val shift: Shift? = null) {
    fun locale(): Locale = locale?.let(Locale::forLanguageTag) ?: Locale.getDefault()
}

object NextShiftStore {
    private val json = Json { ignoreUnknownKeys = true }

    private fun file(context: Context) = File(context.filesDir, "next_shift.json")

    /** The stored next shift, or null when none was written. */
    fun read(context: Context): NextShift? =
        file(context).takeIf { it.exists() }?.let { runCatching { parse(it.readText()) }.getOrNull() }

    /** Stores the payload; one that is not a next shift throws IllegalArgumentException, a failed write IOException. */
    fun write(context: Context, payload: String) {
        parse(payload)
        val target = file(context)
        val temp = File(target.path + ".tmp")
        temp.writeText(payload)
        if (!temp.renameTo(target)) throw IOException("Cannot replace ${target.name}")
    }

    /** A SerializationException is an IllegalArgumentException already. */
    private fun parse(payload: String): NextShift {
        val nextShift = json.decodeFromString<NextShift>(payload)
        try {
            nextShift.shift?.startsAt()
        } catch (e: DateTimeParseException) {
            throw IllegalArgumentException("start: ${e.message}", e)
        }
        return nextShift
    }
}
