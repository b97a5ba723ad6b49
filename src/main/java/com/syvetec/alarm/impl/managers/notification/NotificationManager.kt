/*
 * Builds, posts and cancels the alarm notification. createNotification turns texts, flags and up
 * to four optional pending intents into a Notification, which showNotification then posts.
 * isNotificationsEnabled reports the enabled state.
 */
package com.syvetec.alarm.impl.managers.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/** Builds, shows and cancels the alarm notification. */
internal interface NotificationManager {
    val notificationId: Int

    fun isNotificationsEnabled(): Boolean

    fun createNotification(
        context: Context,
        contentTitle: String,
        contentText: String,
        isAutoCancel: Boolean,
        isOngoing: Boolean,
        mainPendingIntent: PendingIntent?,
        fullscreenPendingIntent: PendingIntent?,
        turnOffPendingIntent: PendingIntent?,
        snoozePendingIntent: PendingIntent?,
        snoozeButtonText: String?,
        turnOffButtonText: String?,
    ): Notification

    fun showNotification(context: Context, notification: Notification)

    fun cancelAllNotifications()
}
