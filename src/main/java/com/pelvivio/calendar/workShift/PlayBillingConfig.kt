/*
 * Gives JavaScript a promise method that opens a Google Play BillingClient connection, and rejects
 * the promise if nothing settles it within ten seconds. Both the timeout and an exception thrown
 * by startConnection end in settle. The first call to settle runs its action, cancels the pending
 * timeout and ends the connection on the main thread, and any later call does nothing. The
 * connection listener receives the same flag, handler and client as the timeout.
 */
package com.pelvivio.calendar.workShift

import support.BillingConnectionListener

import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.concurrent.atomic.AtomicBoolean

class PlayBillingConfig(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        private const val TIMEOUT_MS = 10_000L

        /**
         * Failures here are dropped so that ending the connection can never replace the result
         * already given to the promise.
         */
        private fun endConnectionQuietly(billingClient: BillingClient) {
            try {
                billingClient.endConnection()
            } catch (_: Exception) {
                // Errors while ending the connection are ignored.
            }
        }

        private fun rejectOnTimeout(promise: Promise, isSettled: AtomicBoolean, handler: Handler, billingClient: BillingClient) {
            settle(isSettled, handler, billingClient) { promise.reject("BILLING_TIMEOUT", "BillingClient setup/config timed out") }
        }

        fun rejectError(promise: Promise, isSettled: AtomicBoolean, handler: Handler, billingClient: BillingClient, e: Exception) {
            settle(isSettled, handler, billingClient) { promise.reject("BILLING_ERROR", "Error getting billing config: ${e.message}") }
        }

        /**
         * compareAndSet lets only the first caller through. Example: if startConnection throws at
         * once, rejectError settles the promise and removes the timeout, and a late timeout would
         * still find the flag already true.
         */
        fun settle(isSettled: AtomicBoolean, handler: Handler, billingClient: BillingClient, action: () -> Unit) {
            if (!isSettled.compareAndSet(false, true)) return

            // This clears every callback on the handler, including the pending timeout; the
            // end-connection runnable is posted afterwards so that it is not removed.
            handler.removeCallbacksAndMessages(null)
            handler.post { endConnectionQuietly(billingClient) }

            // An exception from the action is swallowed, so a failure while resolving or rejecting
            // does not reach the caller.
            try {
                action()
            } catch (_: Exception) {
                // Errors from the settle action are ignored.
            }
        }
    }

    override fun getName(): String {
        return "PlayBillingConfig"
    }

    @ReactMethod
    fun getCountryCode(promise: Promise) {
        // Each call creates its own flag, handler and client, so concurrent calls never share
        // settle state.
        val isSettled = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        val billingClient = BillingClient.newBuilder(reactApplicationContext)
            .enablePendingPurchases(
                PendingPurchasesParams
                    .newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .setListener { _, _ -> }
            .build()

        // The timeout is scheduled before connecting, so even a connection callback that never
        // arrives ends in a BILLING_TIMEOUT rejection after 10,000 ms.
        handler.postDelayed({ rejectOnTimeout(promise, isSettled, handler, billingClient) }, TIMEOUT_MS)

        try {
            billingClient.startConnection(BillingConnectionListener(promise, isSettled, handler, billingClient))
        } catch (e: Exception) {
            rejectError(promise, isSettled, handler, billingClient, e)
        }
    }
}
