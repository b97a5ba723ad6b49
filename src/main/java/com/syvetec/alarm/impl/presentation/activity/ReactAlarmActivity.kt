/*
 * Full-screen alarm activity that shows one ReactAlarm, turns each way of leaving it into a
 * recorded action, and reports the outcome when it is destroyed. Controller buttons, back, home,
 * recents, volume keys and screen off each reach a handle method that records a trigger and stop
 * type in ActionsManager and then calls finishAndRemoveTask. onDestroy then sends a stop broadcast
 * to ReactAlarmLauncherReceiver carrying the alarm and the recorded type. Screen off is detected
 * in onPause from PowerManager on API 27 and up, and through an ACTION_SCREEN_OFF receiver below
 * that.
 */
package com.syvetec.alarm.impl.presentation.activity

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.getSystemService
import com.syvetec.alarm.R
import com.syvetec.alarm.impl.di.AlarmSdkInternal
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.domain.StopOperation
import com.syvetec.alarm.impl.presentation.receivers.ReactAlarmLauncherReceiver
import com.syvetec.alarm.impl.utils.asAlarmSdkInternal
import com.syvetec.alarm.impl.utils.requireReactAlarm
import com.syvetec.alarm.impl.utils.putReactAlarm
import com.syvetec.alarm.impl.utils.activity.enableLockscreenBypass
import com.syvetec.alarm.impl.utils.log.Logger

internal class ReactAlarmActivity : AppCompatActivity(R.layout.alarm_sdk_activity_react_alarm) {

    companion object {

        fun getStartPendingIntent(
            context: Context,
            requestCode: Int = 0,
            reactAlarm: ReactAlarm
        ): PendingIntent {

            // FLAG_CANCEL_CURRENT drops any matching PendingIntent so the new one carries this
            // reactAlarm, and FLAG_IMMUTABLE keeps the sender from changing the intent.
            return PendingIntent.getActivity(
                context,
                requestCode,
                newIntent(
                    context = context,
                    reactAlarm = reactAlarm
                ),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun newIntent(
            context: Context,
            reactAlarm: ReactAlarm
        ): Intent {

            return Intent(
                context,
                ReactAlarmActivity::class.java
            ).putReactAlarm(
                reactAlarm
            ).apply {
                // Starting an activity from a Context that is not an activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                flags += Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }
    }

    /**
     * Tracks the legacy receiver so it is registered at most once and unregistered only after a
     * registration.
     */
    private var isScreenOffReceiverRegistered: Boolean = false

    private val controller: ReactAlarmActivityController by lazy {
        ReactAlarmActivityControllerImpl(
            activity = this@ReactAlarmActivity
        )
    }

    /**
     * Read from the launching intent on first access and then reused for the rest of the
     * activity's life.
     */
    private val reactAlarm: ReactAlarm by lazy {
        intent.requireReactAlarm()
    }

    private val alarmSdkInternal: AlarmSdkInternal by lazy {
        asAlarmSdkInternal()
    }

    private val legacyScreenOffReceiver = object : BroadcastReceiver() {

        override fun onReceive(
            context: Context,
            intent: Intent
        ) {

            // Other actions are ignored; the receiver is registered only with an ACTION_SCREEN_OFF
            // filter.
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                handleLegacyScreenOffAction()
            }
        }
    }

    /**
     * Not held by the activity: every access goes through alarmSdkInternal, so triggers are read
     * from and written to that object.
     */
    private val actionsManager: ActionsManager
        get() {
            return alarmSdkInternal.actionsManager
        }

    private val logger: Logger
        get() {
            return alarmSdkInternal.logger
        }

    private fun enableEdgeToEdgeForDarkMode() {
        val darkStyle = SystemBarStyle.dark(Color.TRANSPARENT)

        enableEdgeToEdge(darkStyle, darkStyle)
    }

    private fun handleBackPressedAction() {
        // Back always maps to TURN_OFF, unlike home, recents, volume keys and screen off, whose
        // type comes from reactAlarm.actions.
        actionsManager.triggerBackAction(StopOperation.Type.TURN_OFF)
        finishAndRemoveTask()
    }

    private fun handleHomeAction() {
        actionsManager.triggerHomeAction(reactAlarm.actions.onPause)
        finishAndRemoveTask()
    }

    private fun handleLegacyScreenOffAction() {

        // On API 27 and up onPause detects screen off through isScreenOffTriggeredByPowerButton,
        // so this path is left to the older levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return
        }

        if (reactAlarm.actions.screenOff == StopOperation.Type.NONE) {
            return
        }

        // Skips a screen off that follows another action or arrives while the activity is already
        // finishing, so the earlier trigger and its stop type are kept.
        val shouldHandle = actionsManager.isNoOneActionTriggered && !isFinishing

        if (!shouldHandle) {
            return
        }

        logger.i("Handle SCREEN_OFF from broadcast on legacy Android")
        handleScreenOffAction()
    }

    private fun handleRecentsAction() {
        actionsManager.triggerRecentsAction(reactAlarm.actions.onPause)
        finishAndRemoveTask()
    }

    private fun handleScreenOffAction() {
        // Сохраняет информацию о типе действия и завершает активити
        actionsManager.triggerScreenOffAction(reactAlarm.actions.screenOff)
        finishAndRemoveTask()
    }

    // Вызывается из ReactAlarmActivityControllerImpl
    internal fun handleSnoozeAction() {
        actionsManager.triggerSnoozeAction(StopOperation.Type.SNOOZE)
        finishAndRemoveTask()
    }

    // Вызывается из ReactAlarmActivityControllerImpl
    internal fun handleTurnOffAction() {
        actionsManager.triggerTurnOffAction(StopOperation.Type.TURN_OFF)
        finishAndRemoveTask()
    }

    private fun handleVolumeDownAction() {
        actionsManager.triggerVolumeDownAction(reactAlarm.actions.volumeDown)
        finishAndRemoveTask()
    }

    private fun handleVolumeUpAction() {
        actionsManager.triggerVolumeUpAction(reactAlarm.actions.volumeUp)
        finishAndRemoveTask()
    }

    private fun isScreenOffTriggeredByPowerButton(): Boolean {

        if (reactAlarm.actions.screenOff == StopOperation.Type.NONE) {
            return false
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return false
        }

        // Not interactive means the screen went off while the activity was pausing; a missing
        // PowerManager counts as false.
        return getSystemService<PowerManager>()?.isInteractive?.not() ?: false
    }

    private fun registerLegacyScreenOffReceiverIfNeeded() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return
        }

        if (isScreenOffReceiverRegistered) {
            return
        }

        registerReceiver(
            legacyScreenOffReceiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF)
        )
        isScreenOffReceiverRegistered = true
    }

    private fun unregisterLegacyScreenOffReceiverIfNeeded() {

        if (!isScreenOffReceiverRegistered) {
            return
        }

        unregisterReceiver(
            legacyScreenOffReceiver
        )
        isScreenOffReceiverRegistered = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, which inflates the layout passed to the constructor.
        enableEdgeToEdgeForDarkMode()
        super.onCreate(savedInstanceState)
        // Paired with the unregister call in onDestroy, so on older API levels the receiver spans
        // the activity's whole life.
        registerLegacyScreenOffReceiverIfNeeded()
        enableLockscreenBypass()
        onBackPressedDispatcher.addCallback(this) {
            handleBackPressedAction()
        }

        controller.setOnTurnOffButtonClickListener(
            function = ::handleTurnOffAction
        )

        controller.setOnSnoozeButtonClickListener(
            function = ::handleSnoozeAction
        )

        controller.setReactAlarm(reactAlarm)

        logger.i("The alarm activity was created")
    }

    override fun onDestroy() {
        unregisterLegacyScreenOffReceiverIfNeeded()
        super.onDestroy()

        logger.i(
            "Activity destroying by: ${actionsManager.triggeredAction}",
            "Alarm operation type: ${actionsManager.stopOperationType}"
        )

        // Sent whatever ended the activity; if no trigger ran, the type is ActionsManager's
        // TURN_OFF default or whatever was recorded earlier.
        sendBroadcast(
            ReactAlarmLauncherReceiver.newStopIntent(
                context = this,
                stopOperation = StopOperation(
                    reactAlarm = reactAlarm,
                    type = actionsManager.stopOperationType
                )
            )
        )
        logger.i("The alarm activity was destroyed")
    }

    @Suppress("RestrictedApi")
    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // A volume key is consumed and ends the alarm only when the alarm gives it a type other
        // than NONE; otherwise the key goes to the default handling.
        return when (keyCode) {

            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (reactAlarm.actions.volumeUp == StopOperation.Type.NONE) {
                    super.onKeyUp(keyCode, event)
                } else {
                    handleVolumeUpAction()
                    true
                }
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (reactAlarm.actions.volumeDown == StopOperation.Type.NONE) {
                    super.onKeyUp(keyCode, event)
                } else {
                    handleVolumeDownAction()
                    true
                }
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    // Важно следить за последовательностью изменения состояния активити для правильного завершения действий активити
    override fun onPause() {
        super.onPause()
        logger.i("onPause")

        // Checked first, so a screen off replaces any trigger recorded before this pause, such as
        // HOME set in onUserLeaveHint.
        if (isScreenOffTriggeredByPowerButton()) {
            handleScreenOffAction()
            return
        }

        // Finishing with nothing triggered means the activity was closed without a recognized
        // action, and that case is recorded as RECENTS.
        val isUnknown = actionsManager.isNoOneActionTriggered && isFinishing

        if (isUnknown) {
            handleRecentsAction()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        logger.i("onUserLeaveHint")

        // onUserLeaveHint runs just before onPause when the user chooses to leave, such as by
        // pressing home. If the activity is already finishing, it only marks UNKNOWN, which also
        // keeps onPause from recording RECENTS.
        if (!isFinishing) {
            handleHomeAction()
        } else {
            actionsManager.triggerUnknownAction()
        }
    }
}
