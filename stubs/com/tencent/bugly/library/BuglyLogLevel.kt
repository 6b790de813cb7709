// Stand-in for Bugly Pro's BuglyLogLevel (com.tencent.bugly.library): the log level constant the app uses.
package com.tencent.bugly.library

object BuglyLogLevel {
  const val LEVEL_WARN = 3
}
