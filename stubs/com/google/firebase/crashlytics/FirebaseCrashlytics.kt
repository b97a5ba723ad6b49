/*
 * Stand-in for Firebase Crashlytics. The real one needs Google services configuration and sends
 * reports to Firebase servers, which are not reachable here; this one writes the custom keys, log
 * lines and recorded exceptions to the Android log under the tag "FirebaseCrashlytics".
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun setCustomKey(key: String, value: String) {
        Log.i(TAG, "key $key=$value")
    }

    fun setCustomKey(key: String, value: Int) {
        Log.i(TAG, "key $key=$value")
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "non-fatal exception recorded", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
