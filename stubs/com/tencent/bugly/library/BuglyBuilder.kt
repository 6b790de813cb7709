// Stand-in for Bugly Pro's BuglyBuilder (com.tencent.bugly.library): the init settings MainApplication.initBugly fills in.
package com.tencent.bugly.library

class BuglyBuilder(val appId: String, val appKey: String) {
  private var serverHost: String? = null
  var appVersion: String? = null
  var buildNumber: String? = null
  var deviceModel: String? = null
  var appVersionType: String? = null
  var logLevel: Int = BuglyLogLevel.LEVEL_WARN
  var debugMode: Boolean = false
  var enableAllThreadStackCrash: Boolean = false
  var enableAllThreadStackAnr: Boolean = false
  var enableCrashProtect: Boolean = false

  /**
   * Only kept for toString in this stub, which sends no reports; in Bugly it picks where reports
   * go.
   */
  fun setServerHostType(host: String) { serverHost = host }

  override fun toString() =
    "appId=$appId appKey=$appKey server=$serverHost version=$appVersion build=$buildNumber model=$deviceModel " +
      "type=$appVersionType logLevel=$logLevel debug=$debugMode allThreadCrash=$enableAllThreadStackCrash " +
      "allThreadAnr=$enableAllThreadStackAnr crashProtect=$enableCrashProtect"
}
