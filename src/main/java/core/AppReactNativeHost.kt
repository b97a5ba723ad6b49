/*
 * The app's React Native host. Its one package creates every native module of the app and, through
 * the alarm library's own package, the library's modules.
 */
package core

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.peldavan.PeldaVanModule
import com.pelvivio.calendar.workShift.AlarmRingtoneModule
import com.pelvivio.calendar.workShift.AppInstalled
import com.pelvivio.calendar.workShift.BroadcastSender
import com.pelvivio.calendar.workShift.FileSystemModule
import com.pelvivio.calendar.workShift.MainApplication
import com.pelvivio.calendar.workShift.PlayBillingConfig
import com.pelvivio.calendar.workShift.SettingsModule
import com.pelvivio.calendar.workShift.ShiftIconModule
import com.pelvivio.calendar.workShift.SystemBoldTextModule
import com.pelvivio.calendar.workShift.WidgetsModule
import host.NativeHost

/**
 * The app is kept so that the alarm SDK held on MainApplication can supply its own modules each
 * time modules are created.
 */
class AppReactNativeHost(private val app: MainApplication) : NativeHost(app) {

    /**
     * The list holds a single anonymous package, so every native module of the app, the alarm
     * SDK's included, comes from this one package.
     */
    override fun getPackages(): List<ReactPackage> = listOf(
        object : ReactPackage {
            // Each call builds new instances on the given context. The ten app modules come first,
            // followed by whatever the alarm SDK's package creates for that same context. A module
            // added or removed here changes what JavaScript can reach through the native module
            // registry.
            override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
                listOf(
                    AlarmRingtoneModule(reactContext),
                    AppInstalled(reactContext),
                    BroadcastSender(reactContext),
                    FileSystemModule(reactContext),
                    PlayBillingConfig(reactContext),
                    SettingsModule(reactContext),
                    ShiftIconModule(reactContext),
                    SystemBoldTextModule(reactContext),
                    PeldaVanModule(reactContext),
                    WidgetsModule(reactContext),
                ) + app.alarmSdk.createAlarmReactPackage(reactContext).createNativeModules(reactContext)

            // The typed empty list satisfies ReactPackage's signature. This package registers no
            // native UI components.
            override fun createViewManagers(reactContext: ReactApplicationContext) =
                emptyList<ViewManager<View, ReactShadowNode<*>>>()
        },
    )
}
