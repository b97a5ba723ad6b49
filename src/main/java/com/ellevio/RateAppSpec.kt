/*
 * Abstract React Native bridge module that also receives activity events, declaring three review
 * requests whose outcomes each go back through a Promise, for subclasses to implement.
 */
package com.ellevio

import android.content.pm.PackageManager
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

abstract class RateAppSpec(context: ReactApplicationContext) : ReactContextBaseJavaModule(context), ActivityEventListener {
  abstract fun requestReview(promise: Promise)
  abstract fun requestReviewAppGallery(promise: Promise)
  /**
   * Declares the checked exception for Java callers of this method.
   */
  @Throws(PackageManager.NameNotFoundException::class)
  abstract fun requestReviewGalaxyStore(packageName: String, promise: Promise)
}
