/*
 * On creation, the activity sets up the boot splash screen unless BootSplashState already has a
 * theme. Setup applies a splash theme, starts a pre-draw listener, adds an exit listener on API 31
 * and above, creates a dialog and posts a splash task to the UI thread. It then installs a
 * fragment factory and calls super.onCreate with null, so saved state is not restored. On resume
 * and on configuration changes, the activity runs the same ContextTask through UiUpdater.
 */
package com.pelvivio.calendar.workShift

import observers.PreDrawListener

import ui.UiUpdater

import bootsplash.BootSplashState
import bootsplash.SplashDialog
import bootsplash.SplashExitListener
import bootsplash.SplashStatus
import bootsplash.SplashTask

import sync.ContextTask

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import android.view.View

import com.facebook.react.ReactActivity
import com.facebook.react.bridge.UiThreadUtil

import fragments.AppFragmentFactory

import logging.Logger

class MainActivity : ReactActivity() {

	override fun onCreate(savedInstanceState: android.os.Bundle?) {
		// A themeResId of -1 means the splash is not set up yet. Setup runs only while it is still
		// -1.
		if (BootSplashState.themeResId != -1) {
			Logger.log("ReactNative", "RNBootSplash: Ignored initialization, module is already initialized.")
		} else {
			BootSplashState.themeResId = 2131951929
			val value = TypedValue()
			// Apply the theme referenced by the splash theme attribute, if any
			if (theme.resolveAttribute(2130969616, value, true)) {
				val resourceId = value.resourceId
				// A resource ID of 0 means the attribute resolved to no resource, so the current
				// theme is kept.
				if (resourceId != 0) {
					setTheme(resourceId)
				}
			}
			val view = findViewById<View>(android.R.id.content)
			BootSplashState.status = SplashStatus.INITIALIZING
			view.viewTreeObserver.addOnPreDrawListener(PreDrawListener(view, 2))
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				splashScreen.setOnExitAnimationListener(SplashExitListener(this))
			}
			BootSplashState.dialog = SplashDialog(BootSplashState.themeResId, this, false)
			UiThreadUtil.runOnUiThread(SplashTask(0))
		}
		supportFragmentManager.fragmentFactory = AppFragmentFactory()
		// Passing null instead of savedInstanceState means a recreated activity starts without its
		// saved fragments or state.
		super.onCreate(null)
	}

	override fun onResume() {
		super.onResume()
		UiUpdater.run(ContextTask(applicationContext, 2))
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		UiUpdater.run(
			ContextTask(applicationContext, 2)
		)
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		// Without this, later calls to getIntent would still return the intent that first launched
		// the activity.
		setIntent(intent)
	}
}
