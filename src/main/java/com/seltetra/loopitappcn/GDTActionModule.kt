/*
 * Exposes an advertising-action SDK to React Native by reaching every SDK class and method through
 * reflection, so this file holds no compile-time reference to the SDK. JavaScript must call
 * initialize (or initializeFromBuildConfig) once before start, setUserUniqueId, logAction or the
 * report methods, which otherwise reject with E_NOT_INITIALIZED. Two volatile flags, initialized
 * and enabled, are shared by all calls. While disabled, start, logAction and the report methods
 * resolve as skipped. Each call either resolves with the map from createResult or rejects through
 * rejectWithReason with a code and a "message | reason=..." text.
 */
package com.seltetra.loopitappcn

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

class GDTActionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * These classes are looked up by name at call time. getClassOrThrow turns a missing class into
   * an IllegalStateException.
   */
  companion object {
    private const val TAG = "GDTActionBridge"
    private const val GDT_ACTION_CLASS = "com.qq.gdt.action.GDTAction"
    private const val GDT_CHANNEL_TYPE_CLASS = "com.qq.gdt.action.ChannelType"
    private const val GDT_ACTION_UTILS_CLASS = "com.qq.gdt.action.ActionUtils"
  }

  /**
   * Serializes initializeInternal only. The other methods read the flags without taking this lock.
   */
  private val initLock = Any()

  @Volatile
  private var initialized = false

  /**
   * Starts true and can be flipped by setEnabled at any time, even before initialize.
   */
  @Volatile
  private var enabled = true

  /** The Android ID choice given to initialize; setEnabled(true) restores it. */
  @Volatile
  private var anidEnabled = true

  override fun getName(): String = "GDTActionModule"

  @ReactMethod
  fun initialize(
    userActionSetId: String,
    appSecretKey: String,
    channel: String?,
    channelId: String?,
    anidEnabled: Boolean,
    autoStartEnabled: Boolean,
    promise: Promise
  ) {
    // Any throwable lands in the catch below and is rejected as E_INIT_FAILED. This covers blank
    // keys, a missing SDK class, no matching init signature, or an exception thrown inside init.
    try {
      val result = initializeInternal(
        userActionSetId = userActionSetId,
        appSecretKey = appSecretKey,
        channel = channel,
        channelId = channelId,
        anidEnabled = anidEnabled,
        autoStartEnabled = autoStartEnabled
      )
      // A repeat call after success resolves with status "already_initialized" and does not call
      // init again.
      promise.resolve(result)
    } catch (throwable: Throwable) {
      rejectWithReason(
        promise = promise,
        code = "E_INIT_FAILED",
        message = "GDTAction initialize failed",
        reason = "init_exception",
        throwable = throwable
      )
    }
  }

  @ReactMethod
  fun initializeFromBuildConfig(
    anidEnabled: Boolean,
    autoStartEnabled: Boolean,
    promise: Promise
  ) {
    // Delegates with fixed literal values. The empty channelId is passed through unchanged, and
    // the init variants send it to the SDK as "".
    initialize(
      "YOUR_USER_ACTION_SET_ID",
      "YOUR_APP_SECRET_KEY",
      "CHANNEL_TENCENT",
      "",
      anidEnabled,
      autoStartEnabled,
      promise
    )
  }

  @ReactMethod
  fun start(promise: Promise) {
    // Without initialize, this rejects before the enabled flag is consulted.
    if (!initialized) {
      rejectWithReason(
        promise = promise,
        code = "E_NOT_INITIALIZED",
        message = "start requires initialize first",
        reason = "not_initialized"
      )
      return
    }

    if (!enabled) {
      logInfo("start skipped", "sdk_disabled")
      promise.resolve(createResult(ok = true, status = "skipped", reason = "sdk_disabled"))
      return
    }

    try {
      val clazz = getClassOrThrow(GDT_ACTION_CLASS)
      val startMethod = clazz.getMethod("start")
      // The receiver is null because start is invoked as a static method.
      startMethod.invoke(null)

      logInfo("start success", "started")
      promise.resolve(createResult(ok = true, status = "started", reason = "started"))
    } catch (throwable: Throwable) {
      rejectWithReason(
        promise = promise,
        code = "E_START_FAILED",
        message = "GDTAction.start failed",
        reason = "start_exception",
        throwable = throwable
      )
    }
  }

  @ReactMethod
  fun setUserUniqueId(userUniqueId: String, promise: Promise) {
    if (!initialized) {
      rejectWithReason(
        promise = promise,
        code = "E_NOT_INITIALIZED",
        message = "setUserUniqueId requires initialize first",
        reason = "not_initialized"
      )
      return
    }

    // A whitespace-only id such as "  " is rejected here. This method does not check enabled, so
    // the id is set even while disabled.
    if (userUniqueId.isBlank()) {
      rejectWithReason(
        promise = promise,
        code = "E_INVALID_ARGUMENT",
        message = "userUniqueId is blank",
        reason = "invalid_user_unique_id"
      )
      return
    }

    try {
      val clazz = getClassOrThrow(GDT_ACTION_CLASS)
      val method = clazz.getMethod("setUserUniqueId", String::class.java)
      method.invoke(null, userUniqueId)

      logInfo("setUserUniqueId success", "user_unique_id_set")
      promise.resolve(createResult(ok = true, status = "user_unique_id_set", reason = "user_unique_id_set"))
    } catch (throwable: Throwable) {
      rejectWithReason(
        promise = promise,
        code = "E_SET_USER_ID_FAILED",
        message = "setUserUniqueId failed",
        reason = "set_user_unique_id_exception",
        throwable = throwable
      )
    }
  }

  @ReactMethod
  fun logAction(actionType: String, actionParam: ReadableMap?, promise: Promise) {
    if (!initialized) {
      rejectWithReason(
        promise = promise,
        code = "E_NOT_INITIALIZED",
        message = "logAction requires initialize first",
        reason = "not_initialized"
      )
      return
    }

    if (!enabled) {
      logInfo("logAction skipped", "sdk_disabled")
      promise.resolve(createResult(ok = true, status = "skipped", reason = "sdk_disabled"))
      return
    }

    if (actionType.isBlank()) {
      rejectWithReason(
        promise = promise,
        code = "E_INVALID_ACTION",
        message = "actionType is blank",
        reason = "invalid_action_type"
      )
      return
    }

    try {
      val clazz = getClassOrThrow(GDT_ACTION_CLASS)

      // A null or key-less map picks the one-argument logAction overload. Any other map uses the
      // overload that takes a JSONObject.
      if (actionParam == null || isReadableMapEmpty(actionParam)) {
        val method = clazz.getMethod("logAction", String::class.java)
        method.invoke(null, actionType)
      } else {
        val method = clazz.getMethod("logAction", String::class.java, JSONObject::class.java)
        // Nested maps and arrays are converted recursively by readableMapToJson.
        val payload = readableMapToJson(actionParam)
        method.invoke(null, actionType, payload)
      }

      logInfo("logAction success", "action_logged", "actionType=$actionType")
      promise.resolve(createResult(ok = true, status = "action_logged", reason = "action_logged"))
    } catch (throwable: Throwable) {
      rejectWithReason(
        promise = promise,
        code = "E_LOG_ACTION_FAILED",
        message = "logAction failed",
        reason = "log_action_exception",
        throwable = throwable
      )
    }
  }

  @ReactMethod
  fun reportRegister(method: String, success: Boolean, promise: Promise) {
    // The shared helper applies the same initialized, enabled and reflection handling as
    // logAction.
    reportActionUtilsBoolean(
      methodName = "onRegister",
      method = method,
      success = success,
      promise = promise
    )
  }

  @ReactMethod
  fun reportLogin(method: String, success: Boolean, promise: Promise) {
    reportActionUtilsBoolean(
      methodName = "onLogin",
      method = method,
      success = success,
      promise = promise
    )
  }

  @ReactMethod
  fun setEnabled(status: Boolean, promise: Promise) {
    // The flag is stored before the optional setter runs and without an initialized check. A
    // failing setter is only logged, so the call still resolves with the new state. Android ID
    // collection stops while disabled and otherwise follows the initialize choice.
    enabled = status

    // 有些版本有 setAnidEnable，没有不影响主流程
    try {
      invokeOptionalBooleanSetter(
        methodName = "setAnidEnable",
        value = status && anidEnabled,
        reason = "set_enabled"
      )
    } catch (throwable: Throwable) {
      // Reflection failures other than a missing method reach this point. They include a missing
      // class or an exception thrown by the setter.
      logWarn("setEnabled optional setter failed", "set_enabled_optional_failed", throwable)
    }

    promise.resolve(
      createResult(
        ok = true,
        status = if (status) "enabled" else "disabled",
        reason = "set_enabled"
      )
    )
  }

  private fun initializeInternal(
    userActionSetId: String,
    appSecretKey: String,
    channel: String?,
    channelId: String?,
    anidEnabled: Boolean,
    autoStartEnabled: Boolean
  ): WritableMap {
    // Two concurrent initialize calls cannot both pass the initialized check, because the second
    // waits for the lock.
    synchronized(initLock) {
      if (initialized) {
        logInfo("initialize skipped", "already_initialized")
        return createResult(ok = true, status = "already_initialized", reason = "already_initialized")
      }

      // This throws inside the lock, so initialized stays false and a later call can try again.
      if (userActionSetId.isBlank() || appSecretKey.isBlank()) {
        throw IllegalArgumentException("userActionSetId/appSecretKey is blank")
      }

      val gdtActionClass = getClassOrThrow(GDT_ACTION_CLASS)

      // Stored before init runs, so the value persists even if init then throws.
      this.anidEnabled = anidEnabled
      // Passes the Android ID choice only while enabled. For example, anidEnabled=true after
      // setEnabled(false) sends false here.
      invokeOptionalBooleanSetter("setAnidEnable", anidEnabled && enabled, "set_anid_before_init")
      invokeOptionalBooleanSetter("setAutoStartEnable", autoStartEnabled, "set_auto_start_before_init")

      // Hands the SDK the application context, not an activity, so the SDK does not hold on to a
      // screen.
      val context = reactApplicationContext.applicationContext
      invokeInit(
        gdtActionClass = gdtActionClass,
        context = context,
        userActionSetId = userActionSetId,
        appSecretKey = appSecretKey,
        channel = channel,
        channelId = channelId
      )

      // The flag is set only after init returns without throwing. enabled is left as it is, so a
      // setEnabled(false) made before the first initialize still holds.
      initialized = true

      logInfo("initialize success", "initialized")
      return createResult(ok = true, status = "initialized", reason = "initialized")
    }
  }

  /**
   * 依次尝试三种 init 签名：
   * 1) init(Context, String, String, String, String)
   * 2) init(Context, String, String, ChannelType, String)
   * 3) init(Context, String, String)
   */
  private fun invokeInit(
    gdtActionClass: Class<*>,
    context: Context,
    userActionSetId: String,
    appSecretKey: String,
    channel: String?,
    channelId: String?
  ) {
    // Signatures are tried in order, and only a missing signature or class moves on to the next
    // one. An exception thrown inside a matching init propagates and aborts initialization.
    try {
      val stringMethod = gdtActionClass.getMethod(
        "init",
        Context::class.java,
        String::class.java,
        String::class.java,
        String::class.java,
        String::class.java
      )
      // A null channel or channelId is sent as "". The SDK never receives null for these.
      stringMethod.invoke(null, context, userActionSetId, appSecretKey, channel ?: "", channelId ?: "")
      logInfo("init invoked", "init_signature_string_channel")
      return
    } catch (ignored: NoSuchMethodException) {
      // continue
    }

    try {
      // An absent ChannelType class (IllegalStateException) moves on to the three-argument init
      // below, as a missing signature does.
      val channelTypeClass = getClassOrThrow(GDT_CHANNEL_TYPE_CLASS)
      val channelTypeMethod = gdtActionClass.getMethod(
        "init",
        Context::class.java,
        String::class.java,
        String::class.java,
        channelTypeClass,
        String::class.java
      )
      // Converts the channel text to an enum constant for the ChannelType overload.
      val channelType = resolveChannelType(channelTypeClass, channel)
      channelTypeMethod.invoke(null, context, userActionSetId, appSecretKey, channelType, channelId ?: "")
      logInfo("init invoked", "init_signature_enum_channel")
      return
    } catch (ignored: NoSuchMethodException) {
      // continue
    } catch (ignored: IllegalStateException) {
      // continue
    }

    // If this last signature is missing, NoSuchMethodException propagates, and initialize rejects
    // with E_INIT_FAILED.
    val basicMethod = gdtActionClass.getMethod(
      "init",
      Context::class.java,
      String::class.java,
      String::class.java
    )
    basicMethod.invoke(null, context, userActionSetId, appSecretKey)
    logInfo("init invoked", "init_signature_basic")
  }

  /**
   * Trying the raw trimmed name first, then its uppercase form, then the default. For example, "
   * foo " tries "foo", then "FOO", then "CHANNEL_TENCENT".
   */
  private fun resolveChannelType(channelTypeClazz: Class<*>, channel: String?): Any {
    val candidates = mutableListOf<String>()
    if (!channel.isNullOrBlank()) {
      candidates.add(channel.trim())
      candidates.add(channel.trim().uppercase())
    }
    candidates.add("CHANNEL_TENCENT")

    for (candidate in candidates) {
      val resolved = enumValueOf(channelTypeClazz, candidate)
      if (resolved != null) return resolved
    }

    // If no candidate matches any constant name, the first declared constant is used.
    val constants = channelTypeClazz.enumConstants
    if (constants != null && constants.isNotEmpty()) {
      return constants[0]
    }

    // Reached only when the enum has no constants. IllegalStateException makes invokeInit fall
    // through to the three-argument init.
    throw IllegalStateException("ChannelType enum has no constants")
  }

  private fun reportActionUtilsBoolean(
    methodName: String,
    method: String,
    success: Boolean,
    promise: Promise
  ) {
    // Shares the gating order with start and logAction: the initialized check first, then the
    // enabled check.
    if (!initialized) {
      rejectWithReason(
        promise = promise,
        code = "E_NOT_INITIALIZED",
        message = "$methodName requires initialize first",
        reason = "not_initialized"
      )
      return
    }

    if (!enabled) {
      logInfo("$methodName skipped", "sdk_disabled")
      promise.resolve(createResult(ok = true, status = "skipped", reason = "sdk_disabled"))
      return
    }

    try {
      val clazz = getClassOrThrow(GDT_ACTION_UTILS_CLASS)
      // Looks up the overload with a primitive boolean parameter, matching the Kotlin Boolean
      // passed to invoke.
      val utilsMethod = clazz.getMethod(methodName, String::class.java, Boolean::class.javaPrimitiveType)
      // A blank method name is reported as "unknown" instead of being rejected.
      utilsMethod.invoke(null, if (method.isBlank()) "unknown" else method, success)

      logInfo("$methodName success", "predefined_action_logged")
      promise.resolve(createResult(ok = true, status = "action_logged", reason = "predefined_action_logged"))
    } catch (throwable: Throwable) {
      rejectWithReason(
        promise = promise,
        code = "E_PREDEFINED_ACTION_FAILED",
        message = "$methodName failed",
        reason = "predefined_action_exception",
        throwable = throwable
      )
    }
  }

  /**
   * Only a missing method is swallowed and logged. Any other failure propagates: during initialize
   * it aborts init, and in setEnabled it is caught and logged as a warning.
   */
  private fun invokeOptionalBooleanSetter(methodName: String, value: Boolean, reason: String) {
    try {
      val clazz = getClassOrThrow(GDT_ACTION_CLASS)
      val method = clazz.getMethod(methodName, Boolean::class.java)
      method.invoke(null, value)
      logInfo("$methodName success", reason)
    } catch (ignored: NoSuchMethodException) {
      logInfo("$methodName skipped", "optional_api_missing")
    }
  }

  private fun getClassOrThrow(className: String): Class<*> {
    return try {
      // Class.forName runs the class's static initializer on first load.
      Class.forName(className)
    } catch (throwable: ClassNotFoundException) {
      throw IllegalStateException("SDK class not found: $className", throwable)
    }
  }

  /**
   * Returns null for any failure, including a name that is not a constant, whose
   * IllegalArgumentException arrives wrapped by the reflective invoke. This lets
   * resolveChannelType move on to the next candidate.
   */
  private fun enumValueOf(enumClazz: Class<*>, value: String): Any? {
    return try {
      val valueOfMethod = enumClazz.getMethod("valueOf", String::class.java)
      valueOfMethod.invoke(null, value)
    } catch (ignored: Throwable) {
      null
    }
  }

  private fun isReadableMapEmpty(map: ReadableMap): Boolean {
    // A map counts as empty when its key iterator yields no first key. Null-valued entries still
    // count as keys.
    val iterator = map.keySetIterator()
    return !iterator.hasNextKey()
  }

  /**
   * Walks every key and copies the value according to its ReadableType, recursing into nested maps
   * and arrays.
   */
  private fun readableMapToJson(map: ReadableMap): JSONObject {
    val json = JSONObject()
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      when (map.getType(key)) {
        ReadableType.Null -> json.put(key, JSONObject.NULL)
        ReadableType.Boolean -> json.put(key, map.getBoolean(key))
        // Every number is copied as a double, so 3 from JavaScript becomes 3.0 in the JSON.
        ReadableType.Number -> json.put(key, map.getDouble(key))
        ReadableType.String -> json.put(key, map.getString(key))
        ReadableType.Map -> {
          val child = map.getMap(key)
          if (child != null) {
            json.put(key, readableMapToJson(child))
          } else {
            // A nested map that reads back as null becomes JSON null.
            json.put(key, JSONObject.NULL)
          }
        }
        ReadableType.Array -> {
          val array = map.getArray(key)
          if (array != null) {
            json.put(key, readableArrayToJson(array))
          } else {
            // A nested array that reads back as null becomes an empty array instead of JSON null.
            json.put(key, JSONArray())
          }
        }
      }
    }
    return json
  }

  private fun readableArrayToJson(array: ReadableArray): JSONArray {
    val jsonArray = JSONArray()
    // Indexes from 0 to size()-1. Each element type is handled exactly as readableMapToJson
    // handles values.
    for (index in 0 until array.size()) {
      when (array.getType(index)) {
        ReadableType.Null -> jsonArray.put(JSONObject.NULL)
        ReadableType.Boolean -> jsonArray.put(array.getBoolean(index))
        ReadableType.Number -> jsonArray.put(array.getDouble(index))
        ReadableType.String -> jsonArray.put(array.getString(index))
        ReadableType.Map -> {
          val child = array.getMap(index)
          if (child != null) {
            jsonArray.put(readableMapToJson(child))
          } else {
            jsonArray.put(JSONObject.NULL)
          }
        }
        ReadableType.Array -> {
          val child = array.getArray(index)
          if (child != null) {
            jsonArray.put(readableArrayToJson(child))
          } else {
            jsonArray.put(JSONArray())
          }
        }
      }
    }
    return jsonArray
  }

  /**
   * Reads the flags when the result is built, so the map shows the state after the call. After
   * setEnabled(false), for example, it carries enabled=false.
   */
  private fun createResult(ok: Boolean, status: String, reason: String): WritableMap {
    val map = Arguments.createMap()
    map.putBoolean("ok", ok)
    map.putString("status", status)
    map.putString("reason", reason)
    map.putBoolean("initialized", initialized)
    map.putBoolean("enabled", enabled)
    return map
  }

  private fun rejectWithReason(
    promise: Promise,
    code: String,
    message: String,
    reason: String,
    throwable: Throwable? = null
  ) {
    // Produces texts such as "logAction failed | reason=log_action_exception". The same text goes
    // to the error log and to JavaScript.
    val fullMessage = "$message | reason=$reason"
    if (throwable != null) {
      Log.e(TAG, fullMessage, throwable)
      // When a cause exists, it is attached both to the log entry and to the rejection.
      promise.reject(code, fullMessage, throwable)
    } else {
      Log.e(TAG, fullMessage)
      promise.reject(code, fullMessage)
    }
  }

  private fun logInfo(message: String, reason: String, extra: String? = null) {
    // A null or blank extra adds nothing. For example, "actionType=purchase" is appended as " |
    // actionType=purchase".
    val detail = if (extra.isNullOrBlank()) "" else " | $extra"
    Log.i(TAG, "$message | reason=$reason$detail")
  }

  private fun logWarn(message: String, reason: String, throwable: Throwable? = null) {
    // Uses the same "message | reason=..." format as the error and info logs, logged at warning
    // level.
    val fullMessage = "$message | reason=$reason"
    if (throwable != null) {
      Log.w(TAG, fullMessage, throwable)
    } else {
      Log.w(TAG, fullMessage)
    }
  }
}
