/*
 * Wraps a value bound for React as either a nullable plain string or a bridge WritableMap.
 */
package com.syvetec.alarm.impl.domain

sealed interface ReactObject {
  val value: Any?

  data class String(
    override val value: kotlin.String?,
  ) : ReactObject

  data class WritableMap(
    override val value: com.facebook.react.bridge.WritableMap,
  ) : ReactObject
}
