/*
 * Typed Intent extra lookup that returns null when the intent carries no extras; the require
 * variant throws IllegalArgumentException instead.
 */
package com.syvetec.alarm.impl.utils.parcel

import android.content.Intent
import android.os.Parcelable

internal inline fun <reified T : Parcelable> Intent.getParcelableCompat(key: String): T? =
    if (extras != null) {
        getParcelableExtra(key, T::class.java)
    } else {
        null
    }

internal inline fun <reified T : Parcelable> Intent.requireParcelableCompat(key: String): T =
    requireNotNull(getParcelableCompat(key)) { "Required value was null." }
