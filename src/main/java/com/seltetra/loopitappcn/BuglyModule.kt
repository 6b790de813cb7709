/*
 * Exposes Bugly crash reporting to React Native JavaScript. JS calls can set the user id and
 * custom key-value data, post JS exceptions, write leveled custom logs, and mark when a scene is
 * entered or exited. Every @ReactMethod except testCrash wraps its Bugly call in a try/catch that
 * only writes to Logcat, so failures never reach JS and nothing is returned. Calls that need a
 * Context pass the application context taken from the React context.
 */
package com.seltetra.loopitappcn

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.tencent.bugly.library.Bugly
import com.tencent.bugly.library.BuglyCustomLog

class BuglyModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * The name under which JS finds this module in NativeModules.
   */
  override fun getName(): String = "BuglyModule"

  @ReactMethod
  fun setUserId(userId: String) {
    try {
      Bugly.updateUserId(reactApplicationContext.applicationContext, userId)
      Log.d("BuglyModule", "setUserId: $userId")
    } catch (e: Exception) {
      Log.e("BuglyModule", "setUserId failed", e)
    }
  }

  @ReactMethod
  fun postException(params: ReadableMap) {
    try {
      // Null or missing fields fall back to these defaults, so Bugly always receives non-null
      // strings; stack may be empty. getString throws for a missing key, hence the hasKey checks.
      val name = (if (params.hasKey("name")) params.getString("name") else null) ?: "JSException"
      val message = (if (params.hasKey("message")) params.getString("message") else null) ?: "Unknown error"
      val stack = (if (params.hasKey("stack")) params.getString("stack") else null) ?: ""

      // Each extraInfo value is stringified and a null value becomes an empty string, so {ok:
      // true, tag: null} gives ok -> "true" and tag -> "".
      val extraInfo = mutableMapOf<String, String>()
      if (params.hasKey("extraInfo")) {
        params.getMap("extraInfo")?.toHashMap()?.forEach { (key, value) ->
          extraInfo[key] = value?.toString() ?: ""
        }
      }

      // 5: exception category passed to Bugly
      Bugly.postException(
        5,
        name,
        message,
        stack,
        extraInfo
      )
      Log.d("BuglyModule", "postException: $name - $message")
    } catch (e: Exception) {
      Log.e("BuglyModule", "postException failed", e)
    }
  }

  @ReactMethod
  fun putUserData(key: String, value: String) {
    try {
      Bugly.putUserData(reactApplicationContext.applicationContext, key, value)
      Log.d("BuglyModule", "putUserData: $key = $value")
    } catch (e: Exception) {
      Log.e("BuglyModule", "putUserData failed", e)
    }
  }

  @ReactMethod
  fun setAppVersion(version: String) {
    try {
      // Written through the same user-data store as putUserData, under the fixed key "version", so
      // it shares that key space with arbitrary putUserData keys.
      Bugly.putUserData(reactApplicationContext.applicationContext, "version", version)
      Log.d("BuglyModule", "setAppVersion: $version (set via BuglyBuilder at init)")
    } catch (e: Exception) {
      Log.e("BuglyModule", "setAppVersion failed", e)
    }
  }

  @ReactMethod
  fun log(level: Int, tag: String, message: String) {
    try {
      // Levels 0 to 4 map to verbose, debug, info, warn and error, and any other value, such as 7
      // or -1, logs at info.
      when (level) {
        0 -> BuglyCustomLog.v(tag, message)
        1 -> BuglyCustomLog.d(tag, message)
        2 -> BuglyCustomLog.i(tag, message)
        3 -> BuglyCustomLog.w(tag, message)
        4 -> BuglyCustomLog.e(tag, message)
        else -> BuglyCustomLog.i(tag, message)
      }
    } catch (e: Exception) {
      Log.e("BuglyModule", "log failed", e)
    }
  }

  @ReactMethod
  fun enterScene(sceneName: String) {
    try {
      Bugly.enterScene(sceneName)
    } catch (e: Exception) {
      Log.e("BuglyModule", "enterScene failed", e)
    }
  }

  @ReactMethod
  fun exitScene(sceneName: String) {
    try {
      Bugly.exitScene(sceneName)
    } catch (e: Exception) {
      Log.e("BuglyModule", "exitScene failed", e)
    }
  }

  /**
   * Unlike every other method here it has no try/catch, so the exception propagates out of the
   * bridge call.
   */
  @ReactMethod
  fun testCrash() {
    // 直接抛出未捕获异常，用于验证 Bugly 崩溃上报链路
    throw RuntimeException("Bugly test crash from JS")
  }
}
