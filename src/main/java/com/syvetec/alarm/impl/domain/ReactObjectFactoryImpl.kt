/*
 * Builds a bridge map from a string that holds a JSON object, and otherwise wraps the string
 * itself, null included.
 *
 * Converts a kotlinx.serialization JSON object into React Native bridge maps and arrays, recursing
 * through nested objects and arrays. The map and array helpers use the same dispatch order: JSON
 * null, then object, then array, then primitives. Primitives are tried as string, boolean, int,
 * long, float and double, and anything left over is written as its raw text. Only toWritableMap is
 * visible outside the file, so arrays are reached only through nesting.
 */
package com.syvetec.alarm.impl.domain

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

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

private fun WritableMap.putJsonElement(key: String, value: JsonElement) {
    when (value) {
        JsonNull -> putNull(key)
        is JsonObject -> putMap(key, value.toWritableMap())
        is JsonArray -> putArray(key, value.toReadableArray())
        is JsonPrimitive -> when {
            // Quoted strings are matched first, so "true" or "5" stays a string and is not turned
            // into a boolean or a number.
            value.isString -> putString(key, value.content)

            value.booleanOrNull != null -> putBoolean(key, value.booleanOrNull!!)

            // Int is tried before long, so 5 becomes an Int. A value such as 3000000000 overflows
            // Int, so intOrNull is null and it falls through to the long branch.
            value.intOrNull != null -> putInt(key, value.intOrNull!!)

            value.longOrNull != null -> putLong(key, value.longOrNull!!)

            value.floatOrNull != null -> putDouble(key, value.floatOrNull!!.toDouble())

            value.doubleOrNull != null -> putDouble(key, value.doubleOrNull!!)

            else -> putString(key, value.content)
        }
    }
}

private fun WritableArray.pushJsonElement(element: JsonElement) {
    when (element) {
        JsonNull -> pushNull()
        is JsonObject -> pushMap(element.toWritableMap())
        is JsonArray -> pushArray(element.toReadableArray())
        is JsonPrimitive -> when {
            // Uses the same ordering as putJsonElement: quoted strings first, then boolean, int,
            // long, float, double, and finally raw text.
            element.isString -> pushString(element.content)

            element.booleanOrNull != null -> pushBoolean(element.booleanOrNull!!)

            element.intOrNull != null -> pushInt(element.intOrNull!!)

            element.longOrNull != null -> pushLong(element.longOrNull!!)

            element.floatOrNull != null -> pushDouble(element.floatOrNull!!.toDouble())

            element.doubleOrNull != null -> pushDouble(element.doubleOrNull!!)

            else -> pushString(element.content)
        }
    }
}

private fun JsonArray.toReadableArray(): ReadableArray {
    // Starts from an empty array, so an empty JsonArray yields an empty bridge array.
    val writableArray = Arguments.createArray()
    forEach { element -> writableArray.pushJsonElement(element) }
    return writableArray
}

internal fun JsonObject.toWritableMap(): WritableMap {
    // Keys are copied in the object's iteration order. An empty object yields an empty map.
    val writableMap = Arguments.createMap()
    forEach { key, value -> writableMap.putJsonElement(key, value) }
    return writableMap
}
