/*
 * Registers the alarm notification channel when an instance is constructed (API 26 and above),
 * then builds, posts and cancels alarm notifications on that channel. The channel id, name,
 * description, notification id and button labels are read lazily from app resources, so each one
 * is loaded only once, on first use. createNotification returns a Notification that
 * showNotification posts under the single notificationId. isNotificationsEnabled reports whether
 * both the app-level setting and the channel allow notifications.
 */
package com.syvetec.alarm.impl.managers.notification

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import com.syvetec.alarm.R
import com.syvetec.alarm.impl.utils.log.Logger
import com.syvetec.alarm.impl.utils.checkSelfPermissionCompat

/**
 * Implementation of [NotificationManager]
 * @property appContext Application [Context] for notification data loading (strings, resources)
 * @property logger Logger class implementation
 */
internal class NotificationManagerImpl(
    context: Context,
    private val logger: Logger,
) : NotificationManager {

    /**
     * Only the application context is kept, so no reference to a shorter-lived Context passed in
     * is held.
     */
    private val appContext: Context = context.applicationContext

    /**
     * [NotificationManagerCompat] for working with notification
     */
    private val managerCompat by lazy {
        NotificationManagerCompat.from(appContext)
    }

    /**
     * ID of the notification channel
     * Name (String) of the resource is "alarm_sdk_notification_channel_id"
     */
    private val channelId: String by lazy {
        // The same id is used to register the channel, to look it up in isNotificationsEnabled and
        // to build every notification.
        appContext.getString(R.string.alarm_sdk_notification_channel_id)
    }

    private val channelName: String by lazy {
        appContext.getString(R.string.alarm_sdk_notification_channel_name)
    }

    private val channelDescription: String by lazy {
        appContext.getString(R.string.alarm_sdk_notification_channel_description)
    }

    /**
     * Every notification shown by this class uses this one id from an integer resource.
     */
    override val notificationId: Int by lazy {
        appContext.resources.getInteger(R.integer.alarm_sdk_notification_id)
    }

    /**
     * SmallIcon in notification
     * ID of the resource is "alarm_sdk_ic_app"
     */
    private val smallIconRes: Int by lazy {
        R.drawable.alarm_sdk_ic_app
    }

    private val defaultTurnOffButtonText: String by lazy {
        appContext.getString(R.string.alarm_sdk_turn_off_button_text)
    }

    private val defaultSnoozeButtonText: String by lazy {
        appContext.getString(R.string.alarm_sdk_snooze_button_text)
    }

    /**
     * setupChannel runs during construction, so the channel exists before createNotification or
     * showNotification use channelId. This also forces the lazy managerCompat and channel strings
     * to load here.
     */
    init {
        setupChannel()
    }

    /**
     * Preparing the notification channel in the system
     */
    private fun setupChannel() {
        //Creating a notification channel
        val channelCompat = NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_HIGH).apply {
            setName(channelName)
            setDescription(channelDescription)
            setVibrationEnabled(false)
            setVibrationPattern(null)    //Delete standard vibration
            setSound(null, null)    //Delete standard sound
        }.build()
        val sdkInt = Build.VERSION.SDK_INT
        // Below API 26 no channel object is built and registration is skipped, so the values
        // configured above go unused.
        val channel: NotificationChannel? = if (sdkInt < Build.VERSION_CODES.O) {
            null
        } else {
            NotificationChannel(channelCompat.id, channelCompat.name, channelCompat.importance).also {
                it.description = channelCompat.description
                it.group = channelCompat.group
                it.setShowBadge(channelCompat.canShowBadge())
                it.setSound(channelCompat.sound, channelCompat.audioAttributes)
                it.enableLights(channelCompat.shouldShowLights())
                it.lightColor = channelCompat.lightColor
                it.vibrationPattern = channelCompat.vibrationPattern
                it.enableVibration(channelCompat.shouldVibrate())
                // setConversationId is called only on API 30 and above, and only when both the
                // parent channel id and the conversation id are non-null.
                if (sdkInt >= Build.VERSION_CODES.R) {
                    val parentChannelId = channelCompat.parentChannelId
                    if (parentChannelId != null) {
                        val conversationId = channelCompat.conversationId
                        if (conversationId != null) {
                            it.setConversationId(parentChannelId, conversationId)
                        }
                    }
                }
            }
        }
        //Registering the channel in the system
        if (sdkInt >= Build.VERSION_CODES.O) {
            managerCompat.createNotificationChannel(channel!!)
        }
    }

    override fun isNotificationsEnabled(): Boolean {
        // The result is true only when this app-level flag and the channel check below are both
        // true.
        val existNotificationsEnabled = managerCompat.areNotificationsEnabled()
        //A channel with importance 0 has its notifications turned off
        val existChannelNotificationsEnabled =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) managerCompat.getNotificationChannelCompat(channelId) else null)?.run {
                // The check falls back to true below API 26 and when no channel is found for
                // channelId, so only an existing channel can make it false.
                importance != NotificationManagerCompat.IMPORTANCE_NONE
            } ?: true

        logger.i("Notifications for the app are enabled: $existNotificationsEnabled")
        logger.i("Notifications for the channel are enabled: $existChannelNotificationsEnabled")

        // For example, if the app is enabled but the channel has importance 0, this returns true
        // && false = false.
        return existNotificationsEnabled && existChannelNotificationsEnabled
    }

    /**
     * Both action buttons are always added, snooze first and turn-off second. The turn-off button
     * fires deleteIntent, which is also set as the notification's delete intent.
     */
    override fun createNotification(
        context: Context,
        contentTitle: String,
        contentText: String,
        autoCancel: Boolean,
        ongoing: Boolean,
        intentToOpen: PendingIntent?,
        fullScreenIntent: PendingIntent?,
        deleteIntent: PendingIntent?,
        actionSnoozePendingIntent: PendingIntent?,
        actionSnoozeText: String?,
        actionTurnOffText: String?,
    ): Notification {
        //Snooze action button
        val actionSnooze = NotificationCompat.Action(
            null,
            actionSnoozeText.let {
                // A null, empty or blank label such as "  " falls back to the default resource
                // text. Any other text is kept as given.
                if (it?.isNotBlank() == true) {
                    it
                } else {
                    defaultSnoozeButtonText
                }
            },
            actionSnoozePendingIntent
        )

        //Turn off action button
        val actionTurnOff = NotificationCompat.Action(
            null,
            actionTurnOffText.let {
                if (it?.isNotBlank() == true) {
                    it
                } else {
                    defaultTurnOffButtonText
                }
            },
            deleteIntent
        )

        return NotificationCompat.Builder(context, channelId).apply {
            //Adding an icon, title and text
            setSmallIcon(smallIconRes)
            setContentTitle(contentTitle)
            setContentText(contentText)
            //Setting channel
            setChannelId(channelId)
            //Importance
            priority = NotificationCompat.PRIORITY_MAX
            //Visibility
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            //Category for system behavior hints
            setCategory(NotificationCompat.CATEGORY_ALARM)

            // autoCancel and ongoing are passed straight on, so the caller decides both. The
            // full-screen intent is always set with high priority.
            setAutoCancel(autoCancel)
            setOngoing(ongoing)
            //Without vibration and sound
            setVibrate(null)
            setSound(null)
            setDefaults(0)

            //Content and full screen intents
            setContentIntent(intentToOpen)
            setFullScreenIntent(fullScreenIntent, true)
            setDeleteIntent(deleteIntent)

            //Snooze
            addAction(actionSnooze)

            //Turn off action
            addAction(actionTurnOff)
        }.build()
    }


    /**
     * On API 33 and above, if POST_NOTIFICATIONS is not granted, the method only logs an error and
     * returns. Nothing is shown and no exception reaches the caller.
     */
    override fun showNotification(context: Context, notification: Notification) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !context.checkSelfPermissionCompat(
            Manifest.permission.POST_NOTIFICATIONS, logger)
        ) {
            logger.e("Unable to show notification",
                "Permission 'POST_NOTIFICATIONS' not granted"
            )
            return
        }

        managerCompat.notify(null, notificationId, notification)
    }

    override fun cancelAllNotifications() {
        logger.i("We delete all active notifications")
        // Uses cancelAll rather than cancelling by notificationId.
        managerCompat.cancelAll()
    }
}
