/*
 * Tracks the resumed activity across the app. Once start registers the callbacks on the
 * Application, each resume pushes a weak reference and each pause pops the top, and
 * currentActivity reads whatever is on top.
 */
package com.syvetec.alarm.impl.utils.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import java.lang.ref.WeakReference
import java.util.Stack

object CurrentActivityProvider {

    // Resumed activities, most recent on top
    private val stack: Stack<WeakReference<Activity>> = Stack()

    private val callbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            stack.push(WeakReference(activity))
        }

        override fun onActivityPaused(activity: Activity) {
            if (stack.isNotEmpty()) {
                stack.pop()
            }
        }
    }

    val currentActivity: Activity? get() =
        if (stack.isEmpty()) {
            null
        } else {
            // Yields null if that activity has already been garbage collected, since only weak
            // references are held.
            stack.peek().get()
        }

    fun start(context: Context) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(callbacks)
    }

}
