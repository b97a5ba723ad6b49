/*
 * Holds one alarm's settings and carries them through an Android Parcel. These settings cover the
 * trigger time, the owning schedule and shift, sound, snooze, button texts and the reaction to
 * volume keys, screen-off and pause. writeToParcel and createFromParcel walk the fields in exactly
 * the same order. Both hand the instant to InstantParceler and the nested Nameable and Actions to
 * their own parcel code. A change to the order or types on one side must be mirrored on the other,
 * or every later field is read from the wrong bytes.
 */
package com.syvetec.alarm.impl.domain

import android.os.Parcel
import android.os.Parcelable

import com.syvetec.alarm.impl.utils.parcel.InstantParceler

import kotlinx.datetime.Instant

data class ReactAlarm(
  override val triggerAt: Instant,

  val schedule: Nameable,
  val shift: Nameable,

  val uuid: String,
  val name: String?,

  val volume: Float,
  val isVibrationEnabled: Boolean,

  val ringtonePath: String?,
  val ringDurationMs: Long,

  val snoozeLimit: Int,
  val snoozeMs: Long,

  val snoozeButtonText: String?,
  val turnOffButtonText: String?,

  val actions: Actions,
) : Alarm, Parcelable {

  /**
   * Each StopOperation.Type is written by its enum name and restored with valueOf. If a constant
   * is renamed, reading a parcel that holds the old name throws.
   */
  data class Actions(
    val volumeUp: StopOperation.Type,
    val volumeDown: StopOperation.Type,
    val screenOff: StopOperation.Type,
    val onPause: StopOperation.Type,
  ) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Actions> {
      override fun createFromParcel(parcel: Parcel) =
        Actions(
          volumeUp = StopOperation.Type.valueOf(parcel.readString()!!),
          volumeDown = StopOperation.Type.valueOf(parcel.readString()!!),
          screenOff = StopOperation.Type.valueOf(parcel.readString()!!),
          onPause = StopOperation.Type.valueOf(parcel.readString()!!),
        )

      override fun newArray(size: Int) = arrayOfNulls<Actions>(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
      writeString(volumeUp.name)
      writeString(volumeDown.name)
      writeString(screenOff.name)
      writeString(onPause.name)
    }
  }

  companion object CREATOR : Parcelable.Creator<ReactAlarm> {
    /**
     * A sentinel that snoozeLimit can hold in place of a count.
     */
    const val SNOOZE_UNLIMITED = -1

    /** A snoozeLimit allows a snooze when it is 1 or more, or [SNOOZE_UNLIMITED]. */
    fun canSnooze(snoozeLimit: Int) = snoozeLimit > 0 || snoozeLimit == SNOOZE_UNLIMITED

    override fun createFromParcel(parcel: Parcel) =
      ReactAlarm(
        triggerAt = InstantParceler.create(parcel),

        schedule = Nameable.createFromParcel(parcel),
        shift = Nameable.createFromParcel(parcel),

        uuid = parcel.readString()!!,
        name = parcel.readString(),

        volume = parcel.readFloat(),
        isVibrationEnabled = parcel.readInt() != 0,

        ringtonePath = parcel.readString(),
        ringDurationMs = parcel.readLong(),

        snoozeLimit = parcel.readInt(),
        snoozeMs = parcel.readLong(),

        snoozeButtonText = parcel.readString(),
        turnOffButtonText = parcel.readString(),

        actions = Actions.createFromParcel(parcel),
      )

    override fun newArray(size: Int) = arrayOfNulls<ReactAlarm>(size)
  }

  override fun describeContents() = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
    // The with block brings InstantParceler's write extension into scope for triggerAt.
    with(InstantParceler) { triggerAt.write(parcel, flags) }

    schedule.writeToParcel(parcel, flags)
    shift.writeToParcel(parcel, flags)

    writeString(uuid)
    writeString(name)

    writeFloat(volume)
    writeInt(if (isVibrationEnabled) 1 else 0)

    writeString(ringtonePath)
    writeLong(ringDurationMs)

    writeInt(snoozeLimit)
    writeLong(snoozeMs)

    writeString(snoozeButtonText)
    writeString(turnOffButtonText)

    // Actions are written last, matching their position in createFromParcel.
    actions.writeToParcel(parcel, flags)
  }
}
