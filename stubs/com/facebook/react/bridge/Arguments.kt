// Stands in for React Native's bridge data types (ReadableMap/Array, WritableNativeMap/Array, Arguments):
// plain in-memory maps and lists instead of JNI-backed ones.
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

class NoSuchKeyException(name: String) : RuntimeException(name)

interface ReadableMapKeySetIterator { fun hasNextKey(): Boolean; fun nextKey(): String }

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getString(name: String): String?
  fun getMap(name: String): ReadableMap?
  fun getArray(name: String): ReadableArray?
  fun getType(name: String): ReadableType
  fun keySetIterator(): ReadableMapKeySetIterator
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putNull(key: String)
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
  fun putMap(key: String, value: ReadableMap?)
  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int
  fun getBoolean(index: Int): Boolean
  fun getDouble(index: Int): Double
  fun getString(index: Int): String?
  fun getMap(index: Int): ReadableMap?
  fun getArray(index: Int): ReadableArray?
  fun getType(index: Int): ReadableType
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushNull()
  fun pushBoolean(value: Boolean)
  fun pushDouble(value: Double)
  fun pushInt(value: Int)
  fun pushString(value: String?)
  fun pushMap(map: ReadableMap?)
  fun pushArray(array: ReadableArray?)
}

private fun typeOfValue(v: Any?) = when (v) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is ReadableMap -> ReadableType.Map
  is ReadableArray -> ReadableType.Array
  else -> throw IllegalArgumentException("Unsupported value $v")
}

private fun unwrap(v: Any?): Any? = when (v) {
  is ReadableMap -> v.toHashMap()
  is ReadableArray -> v.toArrayList()
  else -> v
}

open class WritableNativeMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  private fun value(name: String): Any? = if (values.containsKey(name)) values[name] else throw NoSuchKeyException(name)
  override fun hasKey(name: String) = values.containsKey(name)
  override fun getBoolean(name: String) = value(name) as Boolean
  override fun getDouble(name: String) = (value(name) as Number).toDouble()
  override fun getInt(name: String) = (value(name) as Number).toInt()
  override fun getString(name: String) = value(name) as String?
  override fun getMap(name: String) = value(name) as ReadableMap?
  override fun getArray(name: String) = value(name) as ReadableArray?
  override fun getType(name: String) = typeOfValue(value(name))
  override fun keySetIterator() = object : ReadableMapKeySetIterator {
    private val keys = values.keys.toList().iterator()
    override fun hasNextKey() = keys.hasNext()
    override fun nextKey() = keys.next()
  }
  override fun toHashMap() = values.mapValuesTo(HashMap()) { unwrap(it.value) }
  override fun putNull(key: String) { values[key] = null }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  /**
   * This stub stores any ReadableMap as given; React Native's WritableNativeMap rejects a map that
   * is not a native one.
   */
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
  override fun equals(other: Any?) = other is ReadableMap && other.toHashMap() == toHashMap()
  override fun hashCode() = toHashMap().hashCode()
  override fun toString() = toHashMap().toString()
}

open class WritableNativeArray : WritableArray {
  private val values = ArrayList<Any?>()
  override fun size() = values.size
  override fun getBoolean(index: Int) = values[index] as Boolean
  override fun getDouble(index: Int) = (values[index] as Number).toDouble()
  override fun getString(index: Int) = values[index] as String?
  override fun getMap(index: Int) = values[index] as ReadableMap?
  override fun getArray(index: Int) = values[index] as ReadableArray?
  override fun getType(index: Int) = typeOfValue(values[index])
  override fun toArrayList() = values.mapTo(ArrayList()) { unwrap(it) }
  override fun pushNull() { values.add(null) }
  override fun pushBoolean(value: Boolean) { values.add(value) }
  override fun pushDouble(value: Double) { values.add(value) }
  override fun pushInt(value: Int) { values.add(value) }
  override fun pushString(value: String?) { values.add(value) }
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  override fun pushArray(array: ReadableArray?) { values.add(array) }
  override fun equals(other: Any?) = other is ReadableArray && other.toArrayList() == toArrayList()
  override fun hashCode() = toArrayList().hashCode()
  override fun toString() = toArrayList().toString()
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableNativeMap()

  /** Nested maps and lists become native maps and arrays; numbers become doubles, as JS sees them. */
  @JvmStatic fun makeNativeMap(map: Map<String, Any?>?): WritableNativeMap =
    WritableNativeMap().also { m -> map?.forEach { (k, v) -> put(v, { m.putNull(k) }, { m.putBoolean(k, it) }, { m.putDouble(k, it) }, { m.putString(k, it) }, { m.putMap(k, it) }, { m.putArray(k, it) }) } }

  @JvmStatic fun makeNativeArray(list: List<*>?): WritableNativeArray =
    WritableNativeArray().also { a -> list?.forEach { v -> put(v, { a.pushNull() }, { a.pushBoolean(it) }, { a.pushDouble(it) }, { a.pushString(it) }, { a.pushMap(it) }, { a.pushArray(it) }) } }

  /**
   * This stub stores a value of any other type as its toString(), while React Native's Arguments
   * throws IllegalArgumentException for a value it cannot convert.
   */
  private fun put(v: Any?, n: () -> Unit, b: (Boolean) -> Unit, d: (Double) -> Unit, s: (String) -> Unit, m: (ReadableMap) -> Unit, a: (ReadableArray) -> Unit) {
    when (v) {
      null -> n()
      is Boolean -> b(v)
      is Number -> d(v.toDouble())
      is String -> s(v)
      is ReadableMap -> m(v)
      is ReadableArray -> a(v)
      is Map<*, *> -> m(makeNativeMap(v.entries.associate { it.key.toString() to it.value }))
      is List<*> -> a(makeNativeArray(v))
      is Array<*> -> a(makeNativeArray(v.toList()))
      else -> s(v.toString())
    }
  }
}
