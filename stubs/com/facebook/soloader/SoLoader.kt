/*
 * Stand-in for SoLoader, which unpacks and loads React Native's native libraries: they are built
 * for Android's ABIs and do not load on this JVM, so init only keeps its context and mapping.
 */
package com.facebook.soloader

import android.content.Context

/** Maps library names to the merged library that holds them. */
interface ExternalSoMapping

object SoLoader {
    @JvmStatic
    var externalSoMapping: ExternalSoMapping? = null

    var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context, flags: Int) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun init(context: Context, externalSoMapping: ExternalSoMapping) {
        this.externalSoMapping = externalSoMapping
        init(context, 0)
    }
}
