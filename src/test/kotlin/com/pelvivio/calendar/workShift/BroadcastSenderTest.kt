/*
 * Calls BroadcastSender's sendBroadcast and checks that exactly one broadcast went out, carrying
 * the shared action from BroadcastConstants and addressed to a single package.
 */
package com.pelvivio.calendar.workShift

import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactApplicationContext
import core.BroadcastConstants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcastSenderTest {
    @Test
    fun sendBroadcastSendsTheSharedAction() {
        val app = RuntimeEnvironment.getApplication()

        callReactMethod(BroadcastSender(ReactApplicationContext(app)), "sendBroadcast")

        // single() also fails if more than one broadcast was sent.
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals(BroadcastConstants.ACTION, sent.action)
        assertEquals("has_to_be_changed", sent.`package`)
    }
}
