/*
 * Sets up the process-wide React Native host and runs one-time startup work. The host wrapper adds
 * hand-registered native packages to the autolinked list, uses the Expo virtual entry module and
 * turns off developer support, and reactHost is derived from it. onCreate sets the release level,
 * loads React Native and notifies Expo lifecycle listeners. It then creates the notification
 * channel and starts crash reporting from manifest metadata. Configuration changes go to the same
 * Expo dispatcher.
 */
package com.seltetra.loopitappcn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import cl.json.RNSharePackage
import cn.jiguang.plugins.push.JPushPackage
import com.appsflyer.reactnative.RNAppsFlyerPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.learnium.RNDeviceInfo.RNDeviceInfo
import com.sylazo.SylaZoPackage
import com.seltetra.loopitapp.WebViewCapturePackage
import com.tencent.bugly.library.Bugly
import com.tencent.bugly.library.BuglyBuilder
import com.tencent.bugly.library.BuglyLogLevel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import expo.modules.nativefeed.core.WebViewPoolPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            // The extra packages are appended after the autolinked ones, in the order listed, so
            // each of these native modules is exposed to JavaScript over the bridge.
            override fun getPackages(): MutableList<ReactPackage> {
              // Use PackageList to include autolinked modules
              return PackageList(this).packages.apply {
                // 注冊 AppsFlyer 包到 React Native 橋接
                add(RNAppsFlyerPackage())
                // 注冊分享包到 React Native 橋接
                add(RNSharePackage())
                // 注冊設備信息包到 React Native 橋接
                add(RNDeviceInfo())
                // 注冊安全模塊包到 React Native 橋接
                add(SecurityPackage())
                // 注冊 Bugly 包到 React Native 橋接
                add(BuglyPackage())
                // 注冊 Splash Bridge 包到 React Native 橋接
                add(SplashBridgePackage())
                // 注冊 JPush 包到 React Native 橋接
                add(JPushPackage())
                // 注冊数据上报文件包到 React Native 橋接
                add(DataReportFilePackage())
                // 注冊系统分享包到 React Native 橋接
                add(SylaZoPackage())
                // 注册 WebView 截图包到 React Native 桥接
                add(WebViewCapturePackage())
                // 注册原生 WebView 池预热包到 React Native 桥接
                add(WebViewPoolPackage())
                // 注册 GDT Action 包到 React Native 橋接
                add(GDTActionPackage())
              }
            }

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = true
          })

  /**
   * This getter runs on every read, and each read calls createReactHost with the application
   * context and the host defined above.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() gives "STABLE", so valueOf and the fallback in the catch both set
    // ReleaseLevel.STABLE before loadReactNative runs.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
    
    // 创建通知渠道
    createNotificationChannel()
    initBugly()
  }
  
  /**
   * Reads the Bugly credentials from the manifest meta-data. If either value is missing or empty,
   * it logs a warning and returns, and crash reporting stays uninitialised for this run.
   */
  private fun initBugly() {
    // metaData is only filled in when GET_META_DATA is passed; otherwise it is null and the
    // null-safe reads below both yield null.
    val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    val appId = ai.metaData?.getString("BUGLY_APPID")
    val appKey = ai.metaData?.getString("BUGLY_APPKEY")
    if (appId.isNullOrEmpty() || appKey.isNullOrEmpty()) {
      android.util.Log.w("BuglyInit", "Bugly AppId or AppKey not found in AndroidManifest.xml")
      return
    }
    val builder = BuglyBuilder(appId, appKey)
    builder.setServerHostType("https://pro.bugly.qq.com")
    builder.appVersion = packageManager.getPackageInfo(packageName, 0).versionName
    // longVersionCode exists from API 28; older devices fall back to the deprecated int
    // versionCode, so a versionCode of 42 becomes "42" either way.
    builder.buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageManager.getPackageInfo(packageName, 0).longVersionCode.toString()
    } else {
      @Suppress("DEPRECATION")
      packageManager.getPackageInfo(packageName, 0).versionCode.toString()
    }
    builder.deviceModel = Build.MODEL
    builder.appVersionType = "Release"
    builder.logLevel = BuglyLogLevel.LEVEL_WARN
    builder.debugMode = false
    builder.enableAllThreadStackCrash = true
    builder.enableAllThreadStackAnr = true
    builder.enableCrashProtect = true
    Bugly.init(applicationContext, builder)
    android.util.Log.d("BuglyInit", "Bugly Pro initialized with appId: $appId, debug: false")
  }
  
  /**
   * 创建通知渠道（Android 8.0+）
   */
  private fun createNotificationChannel() {
    // Notification channels exist only from API 26; below that nothing is created. Recreating a
    // channel whose id already exists does not reset the user's settings for it, so this runs on
    // every launch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The id comes from a string resource, so notifications meant for this channel have to be
      // posted with the same resource value.
      val channelId = getString(R.string.default_notification_channel_id)
      val channel = NotificationChannel(
        channelId,
        "Loopit Notifications",
        NotificationManager.IMPORTANCE_HIGH
      )
      channel.description = "Notifications from Loopit app"
      channel.enableVibration(true)
      channel.enableLights(true)
      
      val notificationManager = getSystemService(NotificationManager::class.java)
      notificationManager?.createNotificationChannel(channel)
    }
  }

  /**
   * The superclass runs first, then Expo modules receive the new configuration.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
