/*
 * Stand-in for React Native's bridge maps and arrays (com.facebook.react.bridge). The real ones
 * are backed by native code (JNI) that does not load on this JVM, so these keep their values in
 * plain Java collections. Only the members the project and its host call are here.
 */
package com.facebook.react.bridge

import android.os.Bundle

interface ReadableMap {
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putNull(key: String)
    fun putBoolean(key: String, value: Boolean)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String?)
    fun putArray(key: String, value: ReadableArray?)
    fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushNull()
    fun pushBoolean(value: Boolean)
    fun pushDouble(value: Double)
    fun pushInt(value: Int)
    fun pushLong(value: Long)
    fun pushString(value: String?)
    fun pushArray(array: ReadableArray?)
    fun pushMap(map: ReadableMap?)
}

/** A map whose nested maps and arrays stay bridge objects until toHashMap unwraps them. */
class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun putNull(key: String) { values[key] = null }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putLong(key: String, value: Long) { values[key] = value }
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }

    override fun toHashMap(): HashMap<String, Any?> =
        LinkedHashMap<String, Any?>().also { copy -> values.forEach { (k, v) -> copy[k] = unwrap(v) } }

    override fun toString() = toHashMap().toString()
    override fun equals(other: Any?) = other is JavaOnlyMap && other.values == values
    override fun hashCode() = values.hashCode()
}

class JavaOnlyArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun pushNull() { values.add(null) }
    override fun pushBoolean(value: Boolean) { values.add(value) }
    override fun pushDouble(value: Double) { values.add(value) }
    override fun pushInt(value: Int) { values.add(value) }
    override fun pushLong(value: Long) { values.add(value) }
    override fun pushString(value: String?) { values.add(value) }
    override fun pushArray(array: ReadableArray?) { values.add(array) }
    override fun pushMap(map: ReadableMap?) { values.add(map) }

    override fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList()) { unwrap(it) }

    override fun toString() = toArrayList().toString()
    override fun equals(other: Any?) = other is JavaOnlyArray && other.values == values
    override fun hashCode() = values.hashCode()
}

private fun unwrap(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    fun createArray(): WritableArray = JavaOnlyArray()

    /** Copies a Bundle as the bridge does: Integers stay ints, other numbers become doubles. */
    @JvmStatic
    fun fromBundle(bundle: Bundle): WritableMap {
        val map = createMap()
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            when (val value = bundle.get(key)) {
                null -> map.putNull(key)
                is Boolean -> map.putBoolean(key, value)
                is Int -> map.putInt(key, value)
                is Number -> map.putDouble(key, value.toDouble())
                is String -> map.putString(key, value)
                is Bundle -> map.putMap(key, fromBundle(value))
                is Iterable<*> -> map.putArray(key, fromList(value))
                is Array<*> -> map.putArray(key, fromList(value.asIterable()))
                is IntArray -> map.putArray(key, fromList(value.asIterable()))
                is LongArray -> map.putArray(key, fromList(value.asIterable()))
                is DoubleArray -> map.putArray(key, fromList(value.asIterable()))
                is BooleanArray -> map.putArray(key, fromList(value.asIterable()))
                else -> throw IllegalArgumentException("Could not convert ${value.javaClass}")
            }
        }
        return map
    }

    private fun fromList(list: Iterable<*>): WritableArray {
        val array = createArray()
        for (value in list) {
            // A list or array nested inside a list throws here, unlike React Native's own
            // `Arguments.fromList`, which converts it to a nested array.
            when (value) {
                null -> array.pushNull()
                is Boolean -> array.pushBoolean(value)
                is Int -> array.pushInt(value)
                is Number -> array.pushDouble(value.toDouble())
                is String -> array.pushString(value)
                is Bundle -> array.pushMap(fromBundle(value))
                else -> throw IllegalArgumentException("Could not convert ${value.javaClass}")
            }
        }
        return array
    }
}
