/*
 * Checks the constants that SettingsModule gives JavaScript under two default locales. Each test
 * changes the JVM default locale, and the @After hook puts back the locale captured when the test
 * instance was built, so no test leaks its locale into another.
 */
package com.pelvivio.calendar.workShift

import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsModuleTest {
    private val module = SettingsModule(ReactApplicationContext(RuntimeEnvironment.getApplication()))
    /**
     * Captured before any test changes it, so that restoreLocale can put it back.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test
    fun constantsGiveTheRegionsFirstDayOfWeek() {
        Locale.setDefault(Locale.GERMANY)

        assertEquals(
            mapOf("oldPackageName" to "has_to_be_changed", "systemFirstDayOfWeek" to Calendar.MONDAY),
            module.getConstants(),
        )
    }

    @Test
    fun firstDayOfWeekIsLeftOutWithoutARegion() {
        // Locale.GERMAN has a language but no country, and then the map has only oldPackageName,
        // without systemFirstDayOfWeek.
        Locale.setDefault(Locale.GERMAN)

        assertEquals(mapOf("oldPackageName" to "has_to_be_changed"), module.getConstants())
    }
}
