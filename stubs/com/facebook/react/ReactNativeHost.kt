// Stands in for React Native's ReactNativeHost / ReactHost / ReactApplication. The host part: the React
// context is built once from getPackages(), creating every native module and view manager.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerModule

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}

interface ReactHost {
  val currentReactContext: ReactContext?
}

abstract class ReactNativeHost(val application: Application) {
  abstract fun getPackages(): MutableList<ReactPackage>
  open fun getJSMainModuleName(): String = "index"
  abstract fun getUseDeveloperSupport(): Boolean

  open val currentReactContext: ReactApplicationContext? get() = context
  private var context: ReactApplicationContext? = null

  /** The app's React context, built on first use with [activity] as the current activity. */
  open fun getOrCreateReactContext(activity: Activity?): ReactApplicationContext = context ?: ReactApplicationContext(application).also { ctx ->
    context = ctx
    ctx.setCurrentActivity(activity)
    ctx.nativeModules.add(UIManagerModule(ctx))
    for (p in getPackages()) {
      ctx.nativeModules.addAll(p.createNativeModules(ctx))
      ctx.viewManagers.addAll(p.createViewManagers(ctx))
    }
    ctx.nativeModules.forEach { it.initialize() }
  }
}

/** The autolinked packages (as React Native's autolinking would generate the list): Expo's modules package. */
class PackageList(private val host: ReactNativeHost) {
  val packages: ArrayList<ReactPackage> get() = arrayListOf(expo.modules.ExpoModulesPackage())
}

object ReactNativeApplicationEntryPoint {
  var isLoaded = false; private set
  /** Nothing native to load without a JS engine; only marks React Native as loaded. */
  @JvmStatic fun loadReactNative(context: android.content.Context) { isLoaded = true }
}
