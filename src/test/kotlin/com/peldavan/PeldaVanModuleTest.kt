/*
 * Tests the PeldaVan module's two network checks through callReactMethod: detectProxy reads the
 * http.proxyPort system property, and detectVPN reads the capabilities that Robolectric reports
 * for the active network. Each answer is the single value handed to the promise or callback.
 */
package com.peldavan

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactApplicationContext
import com.pelvivio.calendar.workShift.callReactMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PeldaVanModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = PeldaVanModule(ReactApplicationContext(app))

    /**
     * System properties outlast a test within the same JVM, so the port is cleared here to keep it
     * from reaching later tests.
     */
    @After
    fun clearProxy() {
        System.clearProperty("http.proxyPort")
    }

    @Test
    fun detectProxyFollowsTheProxyPortSetting() {
        // Starts with no port set, which answers false; once port 8080 is set, the same call
        // answers true.
        System.clearProperty("http.proxyPort")
        assertEquals(listOf(false), callReactMethod(module, "detectProxy"))
        System.setProperty("http.proxyPort", "8080")
        assertEquals(listOf(true), callReactMethod(module, "detectProxy"))
    }

    @Test
    fun detectVpnReadsEachNetworksCapabilities() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Replaces the active network's capabilities with a single transport, and either adds the
        // NOT_VPN capability or removes it.
        fun networkWith(transport: Int, notVpn: Boolean) {
            val networkCapabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(networkCapabilities).addTransportType(transport)
            if (notVpn) {
                shadowOf(networkCapabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            } else {
                shadowOf(networkCapabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, networkCapabilities)
        }

        // Three cases: Wi-Fi with NOT_VPN answers false, a VPN transport answers true even with
        // NOT_VPN, and Wi-Fi without NOT_VPN also answers true, so either sign alone counts as a
        // VPN.
        networkWith(NetworkCapabilities.TRANSPORT_WIFI, notVpn = true)
        assertEquals(listOf(false), callReactMethod(module, "detectVPN"))
        networkWith(NetworkCapabilities.TRANSPORT_VPN, notVpn = true)
        assertEquals(listOf(true), callReactMethod(module, "detectVPN"))
        networkWith(NetworkCapabilities.TRANSPORT_WIFI, notVpn = false)
        assertEquals(listOf(true), callReactMethod(module, "detectVPN"))
    }
}
