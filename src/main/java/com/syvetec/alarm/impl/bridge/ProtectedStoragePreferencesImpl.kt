/*
 * Keeps a JSON list of alarm DTOs under one key in device-protected SharedPreferences, which can
 * be read before the user first unlocks the device. Each public operation reads the stored string
 * and decodes it through the private helpers, which turn null, malformed or mismatched JSON into
 * an empty list. It then changes the list and writes it back sorted by triggerAt with a
 * synchronous commit. next() relies on that order to binary-search for the first alarm not yet
 * due, dropping older entries, and converts that entry with the injected factory.
 */
package com.syvetec.alarm.impl.bridge

import android.content.Context
import android.content.SharedPreferences
import com.syvetec.alarm.impl.data.alarms.AlarmDto
import com.syvetec.alarm.impl.data.alarms.ReactAlarmFactory
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.utils.log.Logger
import java.time.Clock
import java.time.DateTimeException
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.datetime.toKotlinInstant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The preferences parameter defaults to device-protected storage; a caller may pass any other
 * SharedPreferences instead.
 */
public class ProtectedStoragePreferencesImpl internal constructor(
    context: Context,
    private val json: Json,
    private val logger: Logger,
    private val reactAlarmFactory: ReactAlarmFactory,
    private val preferences: SharedPreferences = context.createDeviceProtectedStorageContext()
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
) : ProtectedStoragePreferences {

    override fun add(data: String?) {
        logger.i("Add an alarm(s) to preferences")

        // Incoming data may be one JSON object or an array; undecodable input gives an empty list,
        // and nothing is written.
        val dtos = decodeToAlarmDtoList(data)
        if (dtos.isEmpty()) return

        val storedDtos = decodeToAlarmDtoList(
            data = preferences.getString(KEY, null),
        )

        // Stored entries come first, so when an incoming alarm repeats a stored uuid, distinctBy
        // keeps the stored copy and drops the new one.
        val updatedList = (storedDtos + dtos)
            .distinctBy { it.data.uuid }
            .sortedBy { it.triggerAt }

        val updatedJson = json.encodeToString(updatedList)
        preferences.edit().apply {
            putString(KEY, updatedJson)
            commit()
        }
    }

    override fun clear() {
        preferences.edit().apply {
            remove(KEY)
            commit()
        }
    }

    override fun next(): ReactAlarm? {
        logger.i("Request the next alarm from preferences")

        val storedDtos = decodeToAlarmDtoList(
            data = preferences.getString(KEY, null),
        )
        if (storedDtos.isEmpty()) return null

        val now = Clock.systemUTC().instant().toKotlinInstant()

        // The binary search below needs ascending triggerAt, so the list is sorted here rather
        // than trusting the stored order.
        val pendingList = storedDtos
            .sortedBy { it.triggerAt }
            .toMutableList()

        val nextAlarm = findNextAndRemoveExpired(pendingList, now)

        // The returned alarm stays in storage; only entries before it are removed.
        val alarm = nextAlarm?.let { reactAlarmFactory.createReactAlarm(it) }

        // When every alarm has expired, the key is removed instead of storing an empty array.
        if (pendingList.isEmpty()) {
            clear()
        } else {
            val updatedJson = json.encodeToString(pendingList)

            preferences.edit().apply {
                putString(KEY, updatedJson)
                commit()
            }
        }

        return alarm
    }

    override fun remove(ids: String?) {
        logger.i("Remove an alarm(s) from preferences")

        // The ids are decoded with the same AlarmDto decoder, and only their data.uuid values are
        // used.
        val idsToRemove = decodeToAlarmDtoList(ids)
        if (idsToRemove.isEmpty()) return

        val storedDtos = decodeToAlarmDtoList(preferences.getString(KEY, null))
        if (storedDtos.isEmpty()) return

        val uuidsToRemove = idsToRemove.map { it.data.uuid }.toSet()
        val updatedList = storedDtos
            .toMutableList()
            .apply { removeAll { it.data.uuid in uuidsToRemove } }
            .sortedBy { it.triggerAt }

        val updatedJson = json.encodeToString(updatedList)
        preferences.edit().apply {
            putString(KEY, updatedJson)
            commit()
        }
    }

    override fun snooze(uuid: String, duration: Duration) {
        logger.i("Extend the alarm with the identifier $uuid for $duration")

        val storedDtos = decodeToAlarmDtoList(preferences.getString(KEY, null))
        if (storedDtos.isEmpty()) return

        val targetAlarm = storedDtos.firstOrNull { it.data.uuid == uuid }

        // The result is null when no stored alarm has this uuid, when it has no settings, or when
        // its snoozeLimit is at most zero and not unlimited; a null snoozeLimit is unlimited, as
        // for a ReactAlarm.
        val updatedAlarm = targetAlarm?.let { alarm ->
            val currentLimit = alarm.data.settings?.let { it.snoozeLimit ?: ReactAlarm.SNOOZE_UNLIMITED }
            if (currentLimit == null || !ReactAlarm.canSnooze(currentLimit)) return@let null

            val now = Clock.systemUTC().instant()
            // The new trigger is now plus the duration, not the old triggerAt plus the duration.
            val newTriggerAt = runCatching {
                duration.toComponents { durationInWholeSeconds, nanoSeconds ->
                    val newTriggerTime = now
                        .plusSeconds(durationInWholeSeconds)
                        .plusNanos(nanoSeconds.toLong())

                    newTriggerTime.toKotlinInstant()
                }
            }.getOrElse {
                when (it) {
                    is ArithmeticException,
                    is DateTimeException,
                        -> {
                        // If the addition overflows, the code falls back to the far future for a
                        // positive duration and to the far past otherwise; other exceptions are rethrown.
                        if (duration.isPositive()) Instant.DISTANT_FUTURE
                        else Instant.DISTANT_PAST
                    }

                    else -> throw it
                }
            }

            // Each snooze lowers the limit by one, so a limit of 3 becomes 2; once it reaches 0,
            // the next snooze gets null here. An unlimited one stays.
            alarm.copy(
                triggerAt = newTriggerAt,
                data = alarm.data.copy(
                    settings = alarm.data.settings?.copy(
                        snoozeLimit = if (currentLimit == ReactAlarm.SNOOZE_UNLIMITED) currentLimit else currentLimit - 1
                    )
                )
            )
        }

        val updatedList = storedDtos
            .toMutableList()
            .apply {
                // Removing by uuid and then adding the updated copy replaces the entry. When
                // updatedAlarm is null, the alarm is just removed, so a snooze with no limit left
                // deletes it.
                removeAll { it.data.uuid == uuid }

                updatedAlarm?.let { add(it) }
            }
            .sortedBy { it.triggerAt }

        val updatedJson = json.encodeToString(updatedList)
        preferences.edit().apply {
            putString(KEY, updatedJson)
            commit()
        }
    }

    private fun decodeToAlarmDtoList(
        data: String?,
    ): List<AlarmDto> {
        if (data == null) {
            logger.i("There is no value that can be decoded to List of AlarmDto")
            return emptyList()
        }

        // A parse failure is logged and becomes null, which the else branch maps to an empty list,
        // as it does for JSON primitives.
        return runCatching { json.parseToJsonElement(data) }
            .onFailure { logger.e(arrayOf("Failed to parse JSON to JsonElement"), it) }
            .getOrNull()
            .let {
                when (it) {
                    is JsonObject -> decodeToAlarmDtoList(it)
                    is JsonArray -> decodeToAlarmDtoList(it)
                    else -> emptyList()
                }
            }
    }

    private fun decodeToAlarmDtoList(
        data: JsonObject,
    ): List<AlarmDto> {
        return json.runCatching {
            listOf(decodeFromJsonElement<AlarmDto>(data))
        }.onFailure {
            logger.e(arrayOf("Failed to decode JSON to AlarmDto"), it)
        }.getOrElse { emptyList() }
    }

    private fun decodeToAlarmDtoList(
        data: JsonArray,
    ): List<AlarmDto> {
        return json.runCatching {
            // A single bad element makes the whole array decode fail, so the result is empty, not
            // partial.
            decodeFromJsonElement<List<AlarmDto>>(data)
        }.onFailure {
            logger.e(arrayOf("Failed to decode JSON to List of AlarmDto"), it)
        }.getOrElse { emptyList() }
    }

    private fun findNextAndRemoveExpired(list: MutableList<AlarmDto>, now: Instant): AlarmDto? {
        if (list.isEmpty()) return null

        // For triggers [10, 20, 30] and now 25, the search returns -3, the insertion point is 2,
        // the first two entries are cleared, and 30 is returned. An exact match keeps the matched
        // index.
        val foundIndex = list.binarySearchBy(now) { it.triggerAt }

        val insertionPoint = if (foundIndex < 0) -(foundIndex + 1) else foundIndex
        return when {
            // When every trigger is before now, nothing is pending, so the list is emptied and
            // null is returned.
            insertionPoint >= list.size -> {
                list.clear()
                null
            }

            else -> {
                if (insertionPoint > 0) {
                    list.subList(0, insertionPoint).clear()
                }
                list.first()
            }
        }
    }

    private companion object {
        @Deprecated("Use different key")
        const val PREFERENCES_NAME = "alarm_sdk_preferences"

        @Deprecated("Use different key")
        const val KEY = "alarms"
    }
}
