/*
 * Stand-in for Google Play Billing (com.android.billingclient.api). The real client binds to the
 * Play Store app, which does not exist on this JVM. This one connects at once, answers on the main
 * thread as the real one does, and reports the billing country of the device's default locale.
 * It never reports a purchase, so nothing is ever paid.
 */
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

class BillingResult(val responseCode: Int, val debugMessage: String)

class BillingConfig(val countryCode: String)

/** No purchase is ever made here; the type exists for PurchasesUpdatedListener. */
class Purchase private constructor()

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface BillingConfigResponseListener {
    fun onBillingConfigResponse(billingResult: BillingResult, billingConfig: BillingConfig?)
}

class GetBillingConfigParams private constructor() {
    class Builder {
        fun build() = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PendingPurchasesParams private constructor(val oneTimeProducts: Boolean) {
    class Builder {
        private var oneTimeProducts = false

        fun enableOneTimeProducts() = apply { oneTimeProducts = true }

        fun build() = PendingPurchasesParams(oneTimeProducts)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val DEVELOPER_ERROR = 5
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var connected = false

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        mainHandler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    fun endConnection() {
        connected = false
    }

    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        val connectedNow = connected
        mainHandler.post {
            if (connectedNow) {
                listener.onBillingConfigResponse(
                    BillingResult(BillingResponseCode.OK, ""),
                    BillingConfig(Locale.getDefault().country),
                )
            } else {
                listener.onBillingConfigResponse(
                    BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected"),
                    null,
                )
            }
        }
    }

    class Builder internal constructor(private val context: Context) {
        private var pendingPurchases: PendingPurchasesParams? = null
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(params: PendingPurchasesParams) = apply { pendingPurchases = params }

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build(): BillingClient {
            // The real builder refuses a client without these too.
            requireNotNull(pendingPurchases) { "Pending purchases for one-time products must be supported." }
            return BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
