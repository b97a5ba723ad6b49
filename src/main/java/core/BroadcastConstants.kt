/*
 * The action shared by BroadcastSender and any receiver that listens for its broadcast.
 */
package core

object BroadcastConstants {
    const val ACTION = "com.pelvivio.calendar.workShift.ACTION_BROADCAST"
}
