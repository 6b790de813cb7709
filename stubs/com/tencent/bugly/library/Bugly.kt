// Stand-in for Bugly Pro's Bugly (com.tencent.bugly.library): no report server here; each call logs
// what it received under the tag "Bugly".
package com.tencent.bugly.library

import android.content.Context
import android.util.Log

object Bugly {
  private const val TAG = "Bugly"

  @JvmStatic
  fun init(context: Context, builder: BuglyBuilder) {
    Log.i(TAG, "init: $builder")
  }

  @JvmStatic
  fun updateUserId(context: Context, userId: String) {
    Log.i(TAG, "updateUserId: $userId")
  }

  @JvmStatic
  fun putUserData(context: Context, key: String, value: String) {
    Log.i(TAG, "putUserData: $key=$value")
  }

  @JvmStatic
  fun postException(category: Int, name: String, message: String, stack: String, extraInfo: Map<String, String>) {
    Log.i(TAG, "postException: category=$category name=$name message=$message stack=$stack extraInfo=$extraInfo")
  }

  @JvmStatic
  fun enterScene(scene: String) {
    Log.i(TAG, "enterScene: $scene")
  }

  @JvmStatic
  fun exitScene(scene: String) {
    Log.i(TAG, "exitScene: $scene")
  }
}
