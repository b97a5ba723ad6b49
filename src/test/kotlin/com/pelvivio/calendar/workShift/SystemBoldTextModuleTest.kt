/*
 * Checks that SystemBoldTextModule follows the configuration's font weight adjustment. It reports
 * false in its constants at weight 0 and emits one systemBoldTextChanged event when the weight
 * rises to 300. After onCatalystInstanceDestroy it emits nothing more.
 */
package com.pelvivio.calendar.workShift

import android.content.res.Configuration
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemBoldTextModuleTest {
    @Test
    fun boldTextChangeIsEmittedOnceAndStopsAfterDestroy() {
        val app = RuntimeEnvironment.getApplication()
        // Copies the current configuration, sets the weight, updates the resources and notifies
        // the application, as a change in the device settings would.
        fun changeWeight(adjustment: Int) {
            val config = Configuration(app.resources.configuration).apply { fontWeightAdjustment = adjustment }
            @Suppress("DEPRECATION")
            app.resources.updateConfiguration(config, app.resources.displayMetrics)
            app.onConfigurationChanged(config)
        }
        changeWeight(0)
        val context = ReactApplicationContext(app)
        val events = mutableListOf<Pair<String, Any?>>()
        // Records every event the module emits to JavaScript, with its payload, for the final
        // comparison.
        context.addJSEventListener { name, data -> events.add(name to data) }
        val module = SystemBoldTextModule(context)
        assertEquals(mapOf("initialBoldTextEnabled" to false), module.getConstants())

        changeWeight(300)
        // Setting the same weight again emits nothing, since the expected list holds one event.
        changeWeight(300)
        module.onCatalystInstanceDestroy()
        // Once the module is destroyed, going back to weight 0 emits no "false" event.
        changeWeight(0)

        assertEquals(listOf("systemBoldTextChanged" to true), events)
    }
}
