/*
 * Builds a bridge map from a string that holds a JSON object, and otherwise wraps the string
 * itself, null included.
 */
package com.syvetec.alarm.impl.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ReactObjectFactoryImpl(
  private val json: Json
  ) : ReactObjectFactory {

  override fun createReactObject(string: kotlin.String?): ReactObject {
    val jsonObject = string?.let {
      // A parse failure and JSON that is not an object, such as an array, both become null here.
      runCatching { json.decodeFromString(JsonElement.serializer(), it) as? JsonObject }.getOrNull()
    }

    return jsonObject?.let { 
      ReactObject.WritableMap(it.toWritableMap()) 
    } ?: ReactObject.String(string)
  }
}
