/*
 * Ends PlayBillingConfig.getCountryCode: once the billing client is connected it asks for the
 * billing config and resolves the country code, and any failure rejects. Every outcome goes
 * through PlayBillingConfig.settle, so only the first of them (or the timeout) reaches the promise.
 */
package support

import android.os.Handler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.facebook.react.bridge.Promise
import com.pelvivio.calendar.workShift.PlayBillingConfig
import java.util.concurrent.atomic.AtomicBoolean

class BillingConnectionListener(
    private val promise: Promise,
    private val isSettled: AtomicBoolean,
    private val handler: Handler,
    private val billingClient: BillingClient,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            settleWith { promise.reject("BILLING_SETUP_ERROR", "Billing setup failed: ${billingResult.debugMessage}") }
            return
        }
        try {
            billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && config != null) {
                    settleWith { promise.resolve(config.countryCode) }
                } else {
                    settleWith { promise.reject("BILLING_CONFIG_ERROR", "Billing config failed: ${result.debugMessage}") }
                }
            }
        } catch (e: Exception) {
            PlayBillingConfig.rejectError(promise, isSettled, handler, billingClient, e)
        }
    }

    override fun onBillingServiceDisconnected() {
        settleWith { promise.reject("BILLING_DISCONNECTED", "Billing service disconnected") }
    }

    private fun settleWith(action: () -> Unit) = PlayBillingConfig.settle(isSettled, handler, billingClient, action)
}
