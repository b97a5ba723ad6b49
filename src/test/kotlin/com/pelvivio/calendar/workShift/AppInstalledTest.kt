/*
 * Checks that AppInstalled finds installed packages and starts another app's launcher activity. It
 * uses Robolectric's package manager and the list of activities the application records as
 * started.
 */
package com.pelvivio.calendar.workShift

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppInstalledTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = AppInstalled(ReactApplicationContext(app))

    @Test
    fun installedPackageIsFoundAndAbsentOneIsNot() {
        // The test app's own package counts as installed; an unknown package name does not.
        assertEquals(listOf(true), callReactMethod(module, "isAppInstalled", app.packageName))
        assertEquals(listOf(false), callReactMethod(module, "isAppInstalled", "com.example.absent"))
    }

    @Test
    fun openAppStartsTheLauncherActivityOrAnswersFalse() {
        // Registers a launcher activity for the other package, so that its MAIN/LAUNCHER intent
        // resolves as it would on a device.
        val launcher = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.other"; name = "com.example.other.Main" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"),
            launcher,
        )

        assertEquals(listOf(true), callReactMethod(module, "openApp", "com.example.other"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.example.other.Main", started.component?.className)
        // Starting an activity from outside an activity needs the new-task flag. Only that bit is
        // compared, so other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // A package with no launcher activity to resolve answers false instead of rejecting.
        assertEquals(listOf(false), callReactMethod(module, "openApp", "com.example.absent"))
    }
}
