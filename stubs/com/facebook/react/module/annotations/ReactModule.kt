/*
 * Stand-in for React Native's @ReactModule annotation (the real artifact's runtime is native
 * code that does not load on this JVM); it names the module for the host.
 */
package com.facebook.react.module.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ReactModule(val name: String)
