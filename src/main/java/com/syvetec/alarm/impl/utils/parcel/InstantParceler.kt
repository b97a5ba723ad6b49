/*
 * Parcels an Instant as its ISO-8601 text and parses it back; a missing string fails
 * requireNotNull with IllegalArgumentException.
 */
package com.syvetec.alarm.impl.utils.parcel

import android.os.Parcel

import kotlinx.datetime.Instant
import kotlinx.parcelize.Parceler

internal object InstantParceler : Parceler<Instant> {

    override fun create(parcel: Parcel): Instant = Instant.parse(requireNotNull(parcel.readString()))

    override fun Instant.write(parcel: Parcel, flags: Int) {
        parcel.writeString(this.toString())
    }
}
