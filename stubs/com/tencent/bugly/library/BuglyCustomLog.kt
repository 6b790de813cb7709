// Stand-in for Bugly Pro's BuglyCustomLog (com.tencent.bugly.library): custom logs go to
// android.util.Log under the tag "Bugly" at their own level.
package com.tencent.bugly.library

import android.util.Log

object BuglyCustomLog {
  private const val TAG = "Bugly"

  @JvmStatic fun v(tag: String, message: String) { Log.v(TAG, "[$tag] $message") }
  @JvmStatic fun d(tag: String, message: String) { Log.d(TAG, "[$tag] $message") }
  @JvmStatic fun i(tag: String, message: String) { Log.i(TAG, "[$tag] $message") }
  @JvmStatic fun w(tag: String, message: String) { Log.w(TAG, "[$tag] $message") }
  @JvmStatic fun e(tag: String, message: String) { Log.e(TAG, "[$tag] $message") }
}
