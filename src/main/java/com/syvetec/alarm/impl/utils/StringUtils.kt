package com.syvetec.alarm.impl.utils

import android.content.Intent

/** Возвращает значение по ключу [key], исключение в ином случае. */
internal fun Intent.requireString(key: String): String = requireNotNull(getStringExtra(key))
