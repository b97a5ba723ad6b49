package com.pelvivio.calendar.workShift

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ContentProvider
import android.content.Intent
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.view.View
import androidx.work.WorkManager
import com.pelvivio.calendar.workShift.widgets.WidgetRestoreWorker
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.runtime.ReactHostImpl
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import widgets.WidgetExecutor
import java.io.File
import java.time.Duration

/**
 * The start: launches the app as Android does (the Application, its providers, then MainActivity
 * brought to resumed), then plays the steps given in the system property `steps`, one a line:
 *   Module.method [JSON arguments]   calls that @ReactMethod as JavaScript would
 *   broadcast ACTION [JSON extras]   sends a broadcast
 *   service CLASS [JSON extras]      starts a service
 *   activity CLASS                   starts an activity
 *   fire                             fires the next alarm clock that is set
 *   click VIEW_ID                    taps a view of the activity in front
 *   notification [ACTION]            taps the last notification shown, or its action with that title
 *   result [URI]                     answers what the activity in front started for a result
 *   wait MILLISECONDS                lets that much time pass
 * After each step it prints what followed: events emitted to JavaScript, services and activities
 * started (which it then runs, as Android would), notifications shown and the alarm clock set.
 * Run by `mvn test -Dtest=Start -Dsteps=...` (README); the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val services = mutableListOf<ServiceController<out Service>>()
    private var front: ActivityController<out Activity>? = null
    private val shownNotifications = mutableSetOf<Int>()
    private var logLines = 0
    private var broadcastsSeen = 0
    private val manager = AppWidgetManager.getInstance(app)
    private val widgets = shadowOf(manager)
    private val widgetsShown = mutableMapOf<Int, String>()
    private val placed = sortedMapOf<Int, String>()
    private val workShown = mutableMapOf<java.util.UUID, String>()
    private var device = ""
    /** What the last module call's promise or callback received, and how much of it is printed. */
    private var answers: List<Any?> = emptyList()
    private var answersShown = 0

    @Test
    fun run() {
        // The device plays any sound it is given for 3 seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        println("${app.javaClass.simpleName} created")
        // Bold text is off, as a device's settings say (Robolectric leaves the font weight undefined).
        fontWeight(0)
        // The launcher lets apps pin widgets.
        widgets.setRequestPinAppWidgetSupported(true)
        installWidgetProviders(app)
        // Robolectric leaves the manifest's providers to the test: create them as Android would at start.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            runCatching { Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority.substringBefore(';')) }
                .onSuccess { _ -> println("provider created: ${it.name}") }
                .onFailure { e -> println("provider ${it.name} not created here: $e") }
        }
        front = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("MainActivity: ${(front!!.get() as MainActivity).lifecycle.currentState}")
        val host = app.reactHost as ReactHostImpl
        println("native modules: ${host.nativeModules.joinToString { it.getName() }}")
        host.nativeModules.forEach { module ->
            (module as? ReactContextBaseJavaModule)?.getConstants()?.let { println("  ${module.getName()} constants: $it") }
        }
        host.currentReactContext!!.addJSEventListener { name, data -> println("  event $name: $data") }
        (System.getProperty("steps") ?: "").lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            runCatching { play(step.replace("{files}", app.filesDir.path), host) }.onFailure { println("  failed: $it") }
            followUp()
        }
    }

    private fun play(step: String, host: ReactHostImpl) {
        val (head, rest) = step.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (head) {
            "broadcast" -> app.sendBroadcast(Intent(rest.substringBefore(' ')).withExtras(rest))
            "service" -> app.startService(Intent(app, Class.forName(rest.substringBefore(' '))).withExtras(rest))
            "storage" -> rest.split(' ', limit = 2).let { storeInAsyncStorage(app, it[0], it.getOrNull(1)) }
            "fontWeight" -> fontWeight(rest.toInt())
            "activity" -> app.startActivity(Intent(app, Class.forName(rest.substringBefore(' '))).withExtras(rest).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "widget" -> widgets.createWidget(Class.forName(rest) as Class<AppWidgetProvider>, android.R.layout.simple_list_item_1).let {
                placed[it] = rest.substringAfterLast('.')
                println("  widget placed: $rest#$it")
            }
            "screenshot" -> front!!.get().window.decorView.let { view ->
                view.jumpDrawablesToCurrentState()
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(rest).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  screenshot: $rest")
            }
            "fire" -> {
                val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
                alarms.fireAlarm(alarms.peekNextScheduledAlarm() ?: return println("  no alarm clock is set"))
            }
            // A view by its id's name, its tag or its text.
            "click" -> front!!.get().window.decorView.let { root ->
                root.findViewById(app.resources.getIdentifier(rest, "id", app.packageName)) ?: root.findViewWithTag(rest)
                    ?: ArrayList<View>().also { root.findViewsWithText(it, rest, View.FIND_VIEWS_WITH_TEXT) }.first()
            }.performClick()
            // Time passes both on the main looper and for the threads that really sleep.
            "notification" -> {
                val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
                (if (rest.isBlank()) shown.contentIntent else shown.actions.first { it.title.toString() == rest }.actionIntent).send()
            }
            // Answers the latest activity that the activity in front started for a result: with the URI, or cancelled.
            "result" -> shadowOf(front!!.get()).let { activity ->
                val request = generateSequence { activity.nextStartedActivityForResult }.toList().firstOrNull { it.requestCode >= 0 } ?: return println("  no activity was started for a result")
                val data = rest.takeIf { it.isNotBlank() }?.let { Intent().setData(android.net.Uri.parse(it)) }
                activity.receiveResult(request.intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            }
            "wait" -> repeat((rest.toLong() / 100).toInt()) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            else -> {
                val module = host.getNativeModule(head.substringBefore('.')) ?: return println("  no module ${head.substringBefore('.')}")
                val args = if (rest.isBlank()) emptyList() else Json.parseToJsonElement(rest).jsonArray.map(::plain)
                answers = callReactMethod(module, head.substringAfter('.'), *args.toTypedArray())
                answersShown = answers.size
                println("  answer: $answers")
            }
        }
    }

    private fun fontWeight(adjustment: Int) = Configuration(app.resources.configuration).let {
        it.fontWeightAdjustment = adjustment
        app.resources.updateConfiguration(it, app.resources.displayMetrics)
        app.onConfigurationChanged(it)
    }

    /** Lets the main thread run, then runs what Android would start and reports what was shown and set. */
    private fun followUp() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            WidgetExecutor.executor.submit {}.get()
            // A service that stopped itself is destroyed, as Android does; a later start makes a new one.
            services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach {
                println("  service stopped: ${it.get().javaClass.name}")
                it.destroy()
                services.remove(it)
            }
            generateSequence { shadowOf(app).nextStartedService }.toList().forEach { intent ->
                println("  service started: ${intent.component?.className} ${intent.extras?.keySet().orEmpty().joinToString()}")
                val running = services.firstOrNull { it.get().javaClass.name == intent.component?.className }
                if (running != null) running.withIntent(intent).startCommand(0, 1)
                else services += Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)
                    .create().startCommand(0, 1)
            }
            generateSequence { shadowOf(app).nextStartedActivity }.toList().forEach { started ->
                // A chooser is shown by what it offers.
                val intent = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started
                println("  activity started: ${intent.component?.className ?: intent.action} ${intent.type ?: ""} ${intent.data ?: intent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java) ?: ""}")
                val name = intent.component?.className ?: return@forEach
                if (name.startsWith(app.packageName) || name.startsWith("com.syvetec")) {
                    front = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
                }
            }
            if (front?.get()?.isFinishing == true) {
                val finished = shadowOf(front!!.get())
                println("  activity finished: ${front!!.get().javaClass.simpleName}, result ${finished.resultCode} ${finished.resultIntent?.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}")
                front!!.pause().stop().destroy()
                front = null
            }
        }
        // A promise or callback that answers later.
        if (answers.size > answersShown) println("  answer: ${answers.drop(answersShown)}")
        answersShown = answers.size
        placed.forEach { (id, provider) ->
            val shown = "widget $provider#$id: ${widgets.getViewFor(id).texts().joinToString(" | ")}"
            if (widgetsShown.put(id, shown) != shown) println("  " + shown.replace("\n", "\n      "))
        }
        WorkManager.getInstance(app).getWorkInfosByTag(WidgetRestoreWorker::class.java.name).get().forEach {
            val state = "work ${it.id}: ${it.state}"
            if (workShown.put(it.id, state) != state) println("  $state")
        }
        val broadcasts = shadowOf(app).broadcastIntents
        broadcasts.drop(broadcastsSeen).forEach { println("  broadcast sent: ${it.action} ${it.component?.className ?: ""}") }
        broadcastsSeen = broadcasts.size
        val log = ShadowLog.getLogsForTag("ALARM_SDK")
        log.drop(logLines).forEach { println("  alarm log: ${it.msg}") }
        logLines = log.size
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
        (shownNotifications - notifications.map { it.id }.toSet()).forEach { println("  notification $it removed") }
        notifications.filter { shownNotifications.add(it.id) }.forEach {
            val n = it.notification
            println("  notification ${it.id}: ${n.extras.getCharSequence("android.title")} | ${n.extras.getCharSequence("android.text")} | actions ${n.actions?.map { a -> a.title }}")
        }
        shownNotifications.retainAll(notifications.map { it.id }.toSet())
        val now = "wake lock held ${ShadowPowerManager.getLatestWakeLock()?.isHeld == true}, vibrating ${shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating}"
        if (now != device) println("  device: $now")
        device = now
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        println("  alarm clock: ${alarm?.let { java.time.Instant.ofEpochMilli(it.triggerAtTime) } ?: "none"}")
    }

    /** The step's JSON extras put on the intent; without them the intent has none. */
    private fun Intent.withExtras(rest: String): Intent {
        val json = rest.substringAfter(' ', "").trim()
        if (json.isEmpty()) return this
        val bundle = Bundle()
        (Json.parseToJsonElement(json) as JsonObject).forEach { (key, value) ->
            when (val v = plain(value)) {
                is String -> bundle.putString(key, v)
                is Int -> bundle.putInt(key, v)
                is Double -> bundle.putDouble(key, v)
                is Boolean -> bundle.putBoolean(key, v)
                else -> bundle.putString(key, value.toString())
            }
        }
        return putExtras(bundle)
    }

    private fun plain(element: JsonElement): Any? = when (element) {
        JsonNull -> null
        is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.intOrNull ?: element.doubleOrNull
        is JsonArray, is JsonObject -> element.toString()
    }
}
