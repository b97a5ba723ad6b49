package com.pelvivio.calendar.workShift

import androidx.lifecycle.Lifecycle
import bootsplash.BootSplashState
import com.facebook.react.runtime.ReactHostImpl
import fragments.AppFragmentFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithEveryModuleAndReachesResumedBehindTheSplash() {
        startHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertTrue(activity.supportFragmentManager.fragmentFactory is AppFragmentFactory)
        assertTrue(BootSplashState.dialog!!.isShowing)
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val modules = (app.reactHost as ReactHostImpl).nativeModules.map { it.getName() }
        assertEquals(
            listOf(
                "HeadlessJsTaskSupport", "AlarmRingtone", "AppInstalled", "BroadcastSender", "FileSystem",
                "PlayBillingConfig", "SettingsModule", "ShiftIcon", "SystemBoldTextModule", "PeldaVan", "WidgetsModule",
                "AlarmModule", "PermissionsModule", "AlarmShareModule", "AlarmSdkVersionModule",
            ),
            modules,
        )
    }
}
