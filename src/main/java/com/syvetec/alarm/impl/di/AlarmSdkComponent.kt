/*
 * Builds and holds the alarm SDK's object graph. Every collaborator is created lazily from the
 * application context and shares one Logger and one Json instance, so nothing is built until first
 * used. createAlarmReactPackage hands jsCodeExecutorDeferred to AlarmReactPackage.
 * requestReactAlarm waits on that same deferred, so a request reaches the JS side only once the
 * deferred is completed with an executor. If that wait or the execution fails, requestReactAlarm
 * falls back to protected storage: it applies any pending snooze, then schedules the next stored
 * alarm.
 */
package com.syvetec.alarm.impl.di

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.syvetec.alarm.api.AlarmSdk
import com.syvetec.alarm.api.AlarmSetter
import com.syvetec.alarm.impl.bridge.AlarmReactPackage
import com.syvetec.alarm.impl.bridge.ProtectedStoragePreferences
import com.syvetec.alarm.impl.bridge.ProtectedStoragePreferencesImpl
import com.syvetec.alarm.impl.bridge.js.RequestAlarmJsCodeExecutor
import com.syvetec.alarm.impl.data.alarms.ReactAlarmFactoryImpl
import com.syvetec.alarm.impl.data.mime.MimeTypesFactoryImpl
import com.syvetec.alarm.impl.data.result.SetAlarmResultJsonStringFactoryImpl
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.domain.ReactObjectFactory
import com.syvetec.alarm.impl.domain.ReactObjectFactoryImpl
import com.syvetec.alarm.impl.domain.StopOperation
import com.syvetec.alarm.impl.managers.alarm.AlarmManager
import com.syvetec.alarm.impl.managers.alarm.ReactAlarmManager
import com.syvetec.alarm.impl.managers.notification.NotificationManager
import com.syvetec.alarm.impl.managers.notification.NotificationManagerImpl
import com.syvetec.alarm.impl.managers.vibration.VibrationManager
import com.syvetec.alarm.impl.managers.vibration.VibrationManagerImpl
import com.syvetec.alarm.impl.managers.vibration.VibratorHolderImpl
import com.syvetec.alarm.impl.managers.wakelock.WakeLockManager
import com.syvetec.alarm.impl.managers.wakelock.WakeLockManagerImpl
import com.syvetec.alarm.impl.presentation.activity.ActionsManager
import com.syvetec.alarm.impl.presentation.receivers.ReactAlarmLauncherReceiver
import com.syvetec.alarm.impl.presentation.ringtone.RingtoneSelectorLauncher
import com.syvetec.alarm.impl.presentation.ringtone.RingtoneSelectorLauncherImpl
import com.syvetec.alarm.impl.setters.AlarmSetterImpl
import com.syvetec.alarm.impl.utils.activity.StartForResultHelperImpl
import com.syvetec.alarm.impl.utils.log.Logger
import com.syvetec.alarm.impl.utils.log.LoggerImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class AlarmSdkComponent(
    context: Context,
    override val dependencies: AlarmSdk.Dependencies
) : AlarmSdkInternal {

    /**
     * Keeps the application context rather than the one passed in, so the lazily built, long-lived
     * managers never hold a shorter-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * The first access also forces creation of logger, json, reactAlarmManager and
     * reactAlarmFactory. The default lazy is synchronized, so each dependency is built only once
     * even when first touched from several threads.
     */
    override val alarmSetter: AlarmSetter by lazy {
        AlarmSetterImpl(
            logger = logger,
            setAlarmResultJsonStringFactory = SetAlarmResultJsonStringFactoryImpl(
                json = json,
                logger = logger,
            ),
            alarmManager = reactAlarmManager,
            reactAlarmFactory = reactAlarmFactory,
        )
    }

    override val notificationManager: NotificationManager by lazy {
        NotificationManagerImpl(
            context = appContext,
            logger = logger
        )
    }

    override val reactAlarmManager: AlarmManager<ReactAlarm> by lazy {
        ReactAlarmManager(
            context = appContext,
            logger = logger,
            getPendingIntentToStartAlarm = ReactAlarmLauncherReceiver.Companion::getStartPendingIntent,
            getPendingIntentToCancelAlarm = ReactAlarmLauncherReceiver.Companion::getCancelPendingIntent,
        )
    }

    override val wakeLockManager: WakeLockManager by lazy {
        WakeLockManagerImpl(context = appContext)
    }

    override val vibrationManager: VibrationManager by lazy {
        VibrationManagerImpl(
            vibrator = VibratorHolderImpl(
                context = appContext,
                logger = logger,
            ).vibrator,
            logger = logger,
        )
    }

    override val logger: Logger by lazy {
        LoggerImpl(
            context = appContext
        )
    }

    override val actionsManager: ActionsManager by lazy {
        ActionsManager()
    }

    /**
     * Shared by the setter, the factories, the storage and the React package. ignoreUnknownKeys
     * and isLenient accept extra or loosely formatted fields when decoding, and encodeDefaults =
     * false leaves out properties that equal their defaults when encoding.
     */
    private val json: Json by lazy {
        Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = false
        }
    }

    /**
     * Created once per component and never replaced. Every React package built here therefore
     * receives the same deferred. Once it is completed, later awaits return that executor at once;
     * until then they suspend.
     */
    private val jsCodeExecutorDeferred = CompletableDeferred<RequestAlarmJsCodeExecutor>()

    /**
     * A plain var with no synchronization; only callers through AlarmSdkInternal read or write it.
     */
    override var startingReactAlarm: ReactAlarm? = null

    private val reactAlarmFactory: ReactAlarmFactoryImpl by lazy {
        ReactAlarmFactoryImpl(
            json = json,
            logger = logger,
        )
    }

    private val ringtoneSelectorLauncher: RingtoneSelectorLauncher by lazy {
        RingtoneSelectorLauncherImpl(
            context = appContext,
            startForResultHelper = StartForResultHelperImpl(),
            logger = logger,
        )
    }

    private val protectedStoragePreferences: ProtectedStoragePreferences by lazy {
        ProtectedStoragePreferencesImpl(
            context = appContext,
            json = json,
            logger = logger,
            reactAlarmFactory = reactAlarmFactory,
        )
    }

    private val reactObjectFactory: ReactObjectFactory by lazy {
        ReactObjectFactoryImpl(
            json = json,
        )
    }

    /**
     * Touching logger here forces LoggerImpl to be built during construction, while the other lazy
     * members wait for first use.
     */
    init {
        logger.i("Initialization Alarm SDK")
    }


    /**
     * Each call returns a new package, but all packages share the same lazy singletons and the
     * same jsCodeExecutorDeferred.
     */
    override fun createAlarmReactPackage(reactContext: ReactApplicationContext): ReactPackage {
        logger.i("Creating a React package for the Alarm SDK")

        return AlarmReactPackage(
            appScope = dependencies.appScope,
            ringtoneSelectorLauncher = ringtoneSelectorLauncher,
            mimeTypesFactory = MimeTypesFactoryImpl(
                json = json,
                logger = logger,
            ),
            logger = logger,
            json = json,
            jsCodeExecutorDeferred = jsCodeExecutorDeferred,
            alarmSetter = alarmSetter,
            protectedStoragePreferences = protectedStoragePreferences,
            reactObjectFactory = reactObjectFactory,
        )
    }

    /**
     * Returns immediately. The work runs as a coroutine on dependencies.appScope, so the outcome
     * is only visible through logs and scheduled alarms.
     */
    override fun requestReactAlarm(operation: StopOperation?) {
        logger.i("Requesting a new alarm clock")

        dependencies.appScope.launch {
            runCatching {
                // The timeout covers both waiting for the executor and the execute call itself.
                // Because runCatching catches every exception, the storage fallback runs on any
                // failure, not only on a timeout. Example: with readyEventTimeoutMs = 5000 and no
                // executor ever supplied, the fallback starts after 5 seconds.
                withTimeout(
                    timeMillis = dependencies.readyEventTimeoutMs
                ) {
                    jsCodeExecutorDeferred.await().execute(
                        param = operation,
                    )
                }
            }.onFailure { throwable ->
                // The JS side did not answer in time: fall back to the alarms kept in secure storage
                logger.e(
                    "Failed to request a new alarm due to timeout",
                    "We're trying to retrieve an alarm clock from secure storage",
                    "message = ${throwable.message}",
                )

                // Only a SNOOZE that carries its alarm changes storage. A null operation, or any
                // other type, goes straight to scheduling next().
                if (operation != null) {
                    if (
                        operation.type == StopOperation.Type.SNOOZE
                        && operation.reactAlarm != null
                    ) {
                        val uuid = operation.reactAlarm.uuid
                        // snoozeMs is read as milliseconds, so snoozeMs = 300000 gives an
                        // additionalTime of 5m.
                        val additionalTime = operation.reactAlarm.snoozeMs.toDuration(DurationUnit.MILLISECONDS)

                        logger.i(
                            "Add snooze",
                            "uuid = $uuid",
                            "additionalTime = $additionalTime",
                        )

                        protectedStoragePreferences.snooze(
                            uuid = uuid,
                            additionalTime = additionalTime,
                        )
                    }
                }

                // Runs after the snooze, so a snoozed alarm's new time can already count when
                // picking the next alarm. A null result schedules nothing and only logs.
                protectedStoragePreferences.next()?.let { reactAlarm ->
                    reactAlarmManager.setAlarm(
                        reactAlarm = reactAlarm,
                    )
                } ?: logger.i("There are no alarms in the secure storage")
            }
        }
    }
}
