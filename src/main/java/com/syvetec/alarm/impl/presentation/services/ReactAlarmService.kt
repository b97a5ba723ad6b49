/*
 * Rings one alarm in an Android service that is driven by intents, where a start intent carries a
 * ReactAlarm and a stop intent carries a StopOperation. Starting takes a wake lock, plays the
 * ringtone, may vibrate, and arms a timer that stops the ring by itself after ringDurationMs.
 * Stopping undoes that work, closes a ReactAlarmActivity if one is in front, passes the operation
 * to requestReactAlarm and ends the service. onCreate makes the service foreground using the SDK's
 * starting alarm, except on Samsung devices whose screen is on and unlocked, and stopping checks
 * the same condition. The isRunning flag in the companion is shared by the whole process.
 */
package com.syvetec.alarm.impl.presentation.services

import com.syvetec.alarm.R
import com.syvetec.alarm.impl.di.AlarmSdkInternal
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.domain.StopOperation
import com.syvetec.alarm.impl.managers.notification.NotificationManager
import com.syvetec.alarm.impl.managers.vibration.VibrationManager
import com.syvetec.alarm.impl.managers.wakelock.WakeLockManager
import com.syvetec.alarm.impl.presentation.activity.ActionsManager
import com.syvetec.alarm.impl.presentation.activity.ReactAlarmActivity
import com.syvetec.alarm.impl.presentation.receivers.ReactAlarmLauncherReceiver
import com.syvetec.alarm.impl.utils.asAlarmSdkInternal
import com.syvetec.alarm.impl.utils.localTimeFormat
import com.syvetec.alarm.impl.utils.reactAlarm
import com.syvetec.alarm.impl.utils.stopOperation
import com.syvetec.alarm.impl.utils.initAndStartMediaPlayer
import com.syvetec.alarm.impl.utils.isSamsung
import com.syvetec.alarm.impl.utils.isScreenOnAndUnlocked
import com.syvetec.alarm.impl.utils.putReactAlarm
import com.syvetec.alarm.impl.utils.putStopOperation
import com.syvetec.alarm.impl.utils.stopAndReleaseMediaPlayer
import com.syvetec.alarm.impl.utils.activity.CurrentActivityProvider
import com.syvetec.alarm.impl.utils.log.Logger
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.toLocalDateTime

internal class ReactAlarmService : LifecycleService() {
  /**
   * Resolved on first access and then cached; the manager and logger getters below read through it
   * on every access.
   */
  private val alarmSdkInternal: AlarmSdkInternal by lazy { asAlarmSdkInternal() }

  /**
   * Bound to lifecycleScope, so the timer's coroutines are cancelled when the service's lifecycle
   * is destroyed.
   */
  private val timer: AlarmClockTimer by lazy {
    AlarmClockTimer(parentScope = lifecycleScope, Dispatchers.IO, logger = logger)
  }

  private val actionsManager: ActionsManager
    get() = alarmSdkInternal.actionsManager

  private val logger: Logger
    get() = alarmSdkInternal.logger

  private val notificationManager: NotificationManager
    get() = alarmSdkInternal.notificationManager

  private val vibrationManager: VibrationManager
    get() = alarmSdkInternal.vibrationManager

  private val wakeLockManager: WakeLockManager
    get() = alarmSdkInternal.wakeLockManager

  override fun onCreate() {
    super.onCreate()
    // Reset on every creation; it only becomes true once a start intent is handled.
    isRunning = false
    val reactAlarm = alarmSdkInternal.startingReactAlarm
    // With no starting alarm (null), the service never goes foreground here.
    if (!isSamsung || !isScreenOnAndUnlocked()) {
      // No foreground notification on Samsung devices with the screen on and unlocked
      reactAlarm
        ?.let {
          startForeground(alarm = it)
        }
    }
    logger.i("The alarm service was created", "startingReactAlarm = $reactAlarm")
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    super.onStartCommand(intent, flags, startId)
    // A start intent takes priority, so an intent carrying both extras is only treated as a start.
    val reactAlarm: ReactAlarm? = intent?.reactAlarm
    if (reactAlarm != null) {
      doOnStartService(reactAlarm = reactAlarm)
      return START_NOT_STICKY
    }

    // A null intent, or one with neither extra, does nothing.
    val stopOperation: StopOperation? = intent?.stopOperation
    if (stopOperation != null) {
      doOnStopService(stopOperation = stopOperation)
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it.
    return START_NOT_STICKY
  }

  private fun doOnStartService(reactAlarm: ReactAlarm) {
    logger.i("Start service", "reactAlarm = $reactAlarm")
    isRunning = true
    // The wake lock lasts exactly as long as the timer below, so the device stays awake for the
    // whole ring.
    wakeLockManager.acquire(durationMillis = reactAlarm.ringDurationMs)
    val ringtonePath = reactAlarm.ringtonePath
    // A null or blank path such as "  " falls back to the system default alarm sound; any other
    // string is parsed as a URI.
    val ringtoneUri: Uri =
      if (ringtonePath != null) {
        ringtonePath.takeIf { it.isNotBlank() }?.let { Uri.parse(it) } ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      } else {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      }

    initAndStartMediaPlayer(
      context = this@ReactAlarmService,
      ringtoneUri = ringtoneUri,
      volume = reactAlarm.volume,
      logger = logger,
    )
    if (reactAlarm.isVibrationEnabled) {
      vibrationManager.start()
    }
    // Samsung with an unlocked screen has no foreground notification to open the activity, so the
    // activity is launched directly.
    if (isSamsung && isScreenOnAndUnlocked()) {
      startActivity(ReactAlarmActivity.newIntent(context = this, reactAlarm = reactAlarm))
    }
    // After ringDurationMs the service stops itself with a turn-off-or-snooze operation built from
    // the same alarm.
    timer.start(
      timeoutMs = reactAlarm.ringDurationMs,
      onTimeout = { doOnStopService(StopOperation.createTurnOffOrSnoozeOperation(reactAlarm = reactAlarm)) },
    )
    logger.i("The service has started")
  }

  /**
   * Reached either from a stop intent or from the timer's background action; the timer is stopped
   * first.
   */
  private fun doOnStopService(stopOperation: StopOperation) {
    logger.i("Stop service", "stopOperation = $stopOperation")
    timer.stop()
    wakeLockManager.release()
    notificationManager.cancelAllNotifications()
    stopAndReleaseMediaPlayer(logger = logger)
    vibrationManager.stop()
    // Only a ReactAlarmActivity in front receives the action type and is finished; any other
    // activity is left open.
    val alarmActivity = CurrentActivityProvider.currentActivity as? ReactAlarmActivity
    if (alarmActivity != null) {
      actionsManager.triggerServiceAction(stopOperationType = stopOperation.type)
      alarmActivity.finishAndRemoveTask()
    }
    // The SDK gets the operation only after all playback, vibration and notifications have been
    // torn down.
    alarmSdkInternal.requestReactAlarm(operation = stopOperation)
    if (!isSamsung || !isScreenOnAndUnlocked()) {
      stopForeground(STOP_FOREGROUND_REMOVE)
    }
    // isRunning is cleared after stopSelf, so it stays true for the whole teardown.
    stopSelf()
    isRunning = false
    logger.i("The service has stopped")
  }

  private fun startForeground(alarm: ReactAlarm) {
    // The media playback type is only passed on API 34 and above; earlier versions get 0.
    val allowMediaRequiredFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
    } else {
      0
    }
    val openActivityIntent = ReactAlarmActivity.getStartPendingIntent(
      context = applicationContext,
      reactAlarm = alarm,
    )
    val contentTitleDefault = getString(R.string.alarm_sdk_alarm)
    val contentTitle = alarm.name ?: contentTitleDefault
    val contentText = alarm.toContentText()
    // A snoozeLimit of 0 or less, unless unlimited, gives a null snooze intent, so the
    // notification's snooze action does nothing.
    val snoozeOperationPendingIntent = if (ReactAlarm.canSnooze(alarm.snoozeLimit)) {
      val stopOperation = StopOperation.createSnoozeOperation(reactAlarm = alarm)
      // Their own request codes keep the snooze and turn-off PendingIntents from replacing each
      // other.
      ReactAlarmLauncherReceiver.getStopPendingIntent(context = applicationContext, ReactAlarmLauncherReceiver.SNOOZE_REQUEST_CODE, stopOperation = stopOperation)
    } else {
      null
    }
    val turnOffOperationPendingIntent = ReactAlarmLauncherReceiver.getStopPendingIntent(
      context = applicationContext,
      ReactAlarmLauncherReceiver.TURN_OFF_REQUEST_CODE,
      stopOperation = StopOperation.createTurnOffOperation(reactAlarm = alarm)
    )
    // The same activity intent serves as both the full-screen intent and the tap action.
    val notification = notificationManager.createNotification(
      context = applicationContext,
      contentTitle = contentTitle,
      contentText = contentText,
      isAutoCancel = false,
      isOngoing = false,
      fullscreenPendingIntent = openActivityIntent,
      mainPendingIntent = openActivityIntent,
      turnOffPendingIntent = turnOffOperationPendingIntent,
      snoozePendingIntent = snoozeOperationPendingIntent,
      snoozeButtonText = alarm.snoozeButtonText,
      turnOffButtonText = alarm.turnOffButtonText,
    )
    // A failure to enter the foreground is logged rather than thrown, and the ring continues.
    runCatching {
      val notificationId = notificationManager.notificationId
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceCompat.startForeground(
          this,
          notificationId,
          notification,
          allowMediaRequiredFlags,
        )
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceCompat.startForeground(
          this,
          notificationId,
          notification,
          allowMediaRequiredFlags,
        )
      } else {
        // Below Q, the platform overload without a service type is used.
        startForeground(notificationId, notification)
      }
    }.onSuccess {
      logger.i("The foreground alarm service has been launched")
    }.onFailure {
      logger.e("Error starting foreground alarm service", throwable = it)
    }
  }

  /**
   * Builds the time in the system zone, formatted with getLocalTimeFormat, followed by " • " and
   * the shift name.
   */
  private fun ReactAlarm.toContentText(): String {
    val triggerAtLocalTimeText = triggerAt
      .toLocalDateTime(TimeZone.currentSystemDefault())
      .time
      .format(localTimeFormat)
    val shiftName = shift.name
    return "$triggerAtLocalTimeText • $shiftName"
  }

  companion object {
    /**
     * Static, so it reflects the latest service instance in this process rather than one object.
     */
    private var isRunning = false

    fun isRunning(): Boolean = isRunning

    /**
     * onStartCommand reads this intent back through getReactAlarm and starts ringing.
     */
    fun newStartIntent(
      context: Context,
      reactAlarm: ReactAlarm,
    ): Intent =
      newIntent(context = context)
        .putReactAlarm(reactAlarm = reactAlarm)

    /**
     * onStartCommand reads this intent back through getStopOperation and stops the ring.
     */
    fun newStopIntent(
      context: Context,
      stopOperation: StopOperation,
    ): Intent =
      newIntent(context = context)
        .putStopOperation(stopOperation = stopOperation)

    private fun newIntent(context: Context): Intent =
      Intent(
        context,
        ReactAlarmService::class.java,
      )
  }
}
