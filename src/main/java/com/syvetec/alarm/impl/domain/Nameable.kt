/*
 * Pairs an id with a display name and parcels it as two strings, uuid first and then name, which
 * are read back in that same order.
 */
package com.syvetec.alarm.impl.domain

import android.os.Parcel
import android.os.Parcelable

data class Nameable(
  val uuid: String,
  val name: String,
) : Parcelable {

  companion object CREATOR : Parcelable.Creator<Nameable> {
    /**
     * If either string in the parcel is null, the non-null assertion throws.
     */
    override fun createFromParcel(parcel: Parcel) =
      Nameable(
        uuid = parcel.readString()!!,
        name = parcel.readString()!!,
      )

    override fun newArray(size: Int) = arrayOfNulls<Nameable>(size)
  }

  override fun describeContents() = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
    writeString(uuid)
    writeString(name)
  }
}
