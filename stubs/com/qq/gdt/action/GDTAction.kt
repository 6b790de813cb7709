// Stand-in for the GDTAction SDK's GDTAction (com.qq.gdt.action), which GDTActionModule reaches only by
// reflection: static methods with the looked-up signatures. No ad server here; each call logs what it
// received under the tag "GDTAction", and a call that needs init throws until init has run.
package com.qq.gdt.action

import android.content.Context
import android.util.Log
import org.json.JSONObject

object GDTAction {
  internal const val TAG = "GDTAction"

  @Volatile
  internal var initialized = false

  internal fun requireInit(call: String) {
    check(initialized) { "GDTAction.$call called before GDTAction.init" }
  }

  @JvmStatic
  fun init(context: Context, userActionSetId: String, appSecretKey: String, channel: String, channelId: String) {
    initialized = true
    Log.i(TAG, "init: userActionSetId=$userActionSetId appSecretKey=$appSecretKey channel=$channel channelId=$channelId")
  }

  @JvmStatic
  fun setAnidEnable(enable: Boolean) {
    Log.i(TAG, "setAnidEnable: $enable")
  }

  @JvmStatic
  fun setAutoStartEnable(enable: Boolean) {
    Log.i(TAG, "setAutoStartEnable: $enable")
  }

  @JvmStatic
  fun start() {
    requireInit("start")
    Log.i(TAG, "start")
  }

  @JvmStatic
  fun setUserUniqueId(userUniqueId: String) {
    requireInit("setUserUniqueId")
    Log.i(TAG, "setUserUniqueId: $userUniqueId")
  }

  @JvmStatic
  fun logAction(actionType: String) {
    requireInit("logAction")
    Log.i(TAG, "logAction: $actionType")
  }

  @JvmStatic
  fun logAction(actionType: String, actionParam: JSONObject) {
    requireInit("logAction")
    Log.i(TAG, "logAction: $actionType $actionParam")
  }
}
