package com.syvetec.alarm.impl.utils

import android.content.Intent
import android.os.Bundle

/** Возвращает объект по ключу, если таковой имеется и если он не равен null, null в ином случае. */
internal inline fun <reified T> Intent.getObjectCompat(
    key: String,
    block: Bundle.(key: String, clazz: Class<T>) -> T?,
): T? =
    extras?.block(key, T::class.java)

/** Возвращает объект по ключу, иначе IllegalArgumentException. */
internal inline fun <reified T> Intent.requireObjectCompat(
    key: String,
    block: Bundle.(key: String, clazz: Class<T>) -> T?,
): T =
    requireNotNull(requireNotNull(extras).block(key, T::class.java))
