/*
 * Registers the alarm notification channel when an instance is constructed (API 26 and above),
 * then builds, posts and cancels alarm notifications on that channel. The channel id, name,
 * description, notification id and button labels are read lazily from app resources, so each one
 * is loaded only once, on first use. createNotification returns a Notification that
 * showNotification posts under the single notificationId. isNotificationsEnabled reports whether
 * both the app-level setting and the channel allow notifications.
 */
package com.syvetec.alarm.impl.managers.notification

import D.N_2
import D.l_2
import D.m_2
import D.n_2
import D.s_2
import D.x_2
import D.y_2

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
     * [N_2] for working with notification
     */
    private val managerCompat by lazy {
        N_2(appContext)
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
        val channelCompat = n_2(channelId, 4).apply {
            b = channelName
            d = channelDescription
            k = false
            k = false
            l = null    //Delete standard vibration
            g = null    //Delete standard sound
            h = null
        }
        val manager = managerCompat
        val sdkInt = Build.VERSION.SDK_INT
        // Below API 26 no channel object is built and registration is skipped, so the values
        // configured above go unused.
        val channel: NotificationChannel? = if (sdkInt < 26) {
            null
        } else {
            l_2.d(channelCompat.c, channelCompat.b, channelCompat.a).also {
                l_2.G(it, channelCompat.d)
                l_2.H(it, channelCompat.e)
                l_2.M(it, channelCompat.f)
                l_2.N(it, channelCompat.g, channelCompat.h)
                l_2.j(it, channelCompat.i)
                l_2.J(it, channelCompat.j)
                l_2.P(it, channelCompat.l)
                l_2.k(it, channelCompat.k)
                // m_2.d is called only on API 30 and above, and only when both channelCompat.m and
                // channelCompat.n are non-null.
                if (sdkInt >= 30) {
                    val firstId = channelCompat.m
                    if (firstId != null) {
                        val secondId = channelCompat.n
                        if (secondId != null) {
                            m_2.d(it, firstId, secondId)
                        }
                    }
                }
            }
        }
        //Registering the channel in the system
        if (sdkInt >= 26) {
            l_2.e(manager.b, channel)
        }
    }

    override fun isNotificationsEnabled(): Boolean {
        // The result is true only when this app-level flag and the channel check below are both
        // true.
        val existNotificationsEnabled = managerCompat.b.areNotificationsEnabled()
        //A channel with importance 0 has its notifications turned off
        val existChannelNotificationsEnabled =
            (if (Build.VERSION.SDK_INT >= 26) managerCompat.a(channelId) else null)?.run {
                // The check falls back to true below API 26 and when managerCompat.a finds nothing
                // for channelId, so only an existing channel can make it false.
                n_2(this).c != 0
            } ?: true

        logger.i("Notifications for the app are enabled: $existNotificationsEnabled")
        logger.i("Notifications for the channel are enabled: $existChannelNotificationsEnabled")

        // For example, if the app is enabled but the channel has importance 0, this returns true
        // && false = false.
        return existNotificationsEnabled && existChannelNotificationsEnabled
    }

    /**
     * Both action buttons are always added, snooze first and turn-off second. The turn-off button
     * fires deleteIntent, which is also assigned to J.deleteIntent.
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
        val actionSnooze = s_2(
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
        val actionTurnOff = s_2(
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

        return y_2(context, channelId).apply {
            //Adding an icon, title and text
            J.icon = smallIconRes
            e = y_2.b(contentTitle)
            f = y_2.b(contentText)
            //Setting channel
            D = channelId
            //Importance
            k = 2
            //Visibility
            C = 1
            //Category for system behavior hints
            z = "alarm"

            // autoCancel and ongoing are passed straight to c, so the caller decides both. The
            // later call with 128 always passes true.
            c(16, autoCancel)
            c(2, ongoing)
            //Without vibration and sound
            J.vibrate = null
            J.sound = null
            J.audioStreamType = -1
            J.audioAttributes = x_2.a(x_2.d(x_2.c(x_2.b(), 4), 5))
            J.defaults = 0

            //Content and full screen intents
            g = intentToOpen
            h = fullScreenIntent
            c(128, true)
            J.deleteIntent = deleteIntent

            //Snooze
            b.add(actionSnooze)

            //Turn off action
            b.add(actionTurnOff)
        }.a()
    }


    /**
     * On API 33 and above, if POST_NOTIFICATIONS is not granted, the method only logs an error and
     * returns. Nothing is shown and no exception reaches the caller.
     */
    override fun showNotification(context: Context, notification: Notification) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !checkSelfPermissionCompat(context,
            Manifest.permission.POST_NOTIFICATIONS, logger)
        ) {
            logger.e("Unable to show notification",
                "Permission 'POST_NOTIFICATIONS' not granted"
            )
            return
        }

        managerCompat.c(null, notificationId, notification)
    }

    override fun cancelAllNotifications() {
        logger.i("We delete all active notifications")
        // Uses cancelAll rather than cancelling by notificationId.
        managerCompat.b.cancelAll()
    }
}
