/*
 * React Native module that reports proxy and VPN use through promises. detectProxy resolves true
 * whenever the http.proxyPort system property is set, whatever its value. detectVPN scans every
 * network and resolves true on the first one that is a VPN. Any exception rejects the promise with
 * a method-specific error code.
 */
package com.peldavan

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule

/**
 * getName returns the same NAME constant that this annotation registers.
 */
@ReactModule(name = PeldaVanModule.NAME)
class PeldaVanModule(reactContext: ReactApplicationContext) :
  NativePeldaVanSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  override fun detectProxy(promise: Promise) {
    try {
      val httpProxyPort = System.getProperty("http.proxyPort")
      val isProxyEnabled = httpProxyPort != null
      promise.resolve(isProxyEnabled)
    } catch (e: Exception) {
      promise.reject("PROXY_DETECTION_ERROR", "Failed to detect proxy", e)
    }
  }

  override fun detectVPN(promise: Promise) {
    try {
      val connectivityManager = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // With no networks the loop is skipped and false is resolved.
      val networks = connectivityManager.allNetworks
      
      var isVPNActive = false
      
      for (network in networks) {
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        // Networks whose capabilities come back null are skipped.
        if (networkCapabilities != null) {
          // Check for VPN transport type
          if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            isVPNActive = true
            break
          }
          
          // Alternative check: a network without the NOT_VPN capability is a VPN
          if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
            isVPNActive = true
            break
          }
        }
      }
      
      promise.resolve(isVPNActive)
    } catch (e: Exception) {
      promise.reject("VPN_DETECTION_ERROR", "Failed to detect VPN", e)
    }
  }

  companion object {
    const val NAME = "PeldaVan"
  }
}
