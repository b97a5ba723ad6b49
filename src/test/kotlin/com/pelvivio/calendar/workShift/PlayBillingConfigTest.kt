/*
 * Tests PlayBillingConfig in two ways: the country code it reports under the default locale, and
 * that rejectError settles a promise at most once when it is called repeatedly with the same
 * isSettled flag.
 */
package com.pelvivio.calendar.workShift

import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.Callback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class PlayBillingConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val defaultLocale = Locale.getDefault()

    /**
     * Locale.setDefault changes the whole JVM, so the original locale is restored after each test.
     */
    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test
    fun getCountryCodeResolvesTheBillingCountry() {
        Locale.setDefault(Locale.GERMANY)

        // With the default locale set to Germany, the module answers DE.
        assertEquals(listOf("DE"), callReactMethod(PlayBillingConfig(ReactApplicationContext(app)), "getCountryCode"))
    }

    @Test
    fun onlyTheFirstSettleReachesThePromise() {
        val answers = mutableListOf<Any?>()
        // Records only the code from each rejection map; the same callback serves for both resolve
        // and reject, so any settle lands in answers.
        val record = object : Callback {
            override fun invoke(vararg args: Any?) { answers.add((args.single() as ReadableMap).toHashMap()["code"]) }
        }
        val promise = PromiseImpl(record, record)
        val client = BillingClient.newBuilder(app)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener { _, _ -> }
            .build()
        // Shared by both calls: the first call marks it settled, so the second call finds it set
        // and must not reach the promise again.
        val isSettled = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())

        PlayBillingConfig.rejectError(promise, isSettled, handler, client, IllegalStateException("boom"))
        PlayBillingConfig.rejectError(promise, isSettled, handler, client, IllegalStateException("again"))

        // A single BILLING_ERROR, from the first call; the second exception never reaches the
        // promise.
        assertEquals(listOf("BILLING_ERROR"), answers)
    }
}
