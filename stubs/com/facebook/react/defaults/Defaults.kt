// Stands in for React Native's defaults (DefaultReactNativeHost, DefaultReactActivityDelegate,
// DefaultNewArchitectureEntryPoint): plain holders of the new-architecture flags.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean = false
}

open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String?, val fabricEnabled: Boolean = false) :
  ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  /**
   * Always true in this stub, whereas in React Native this flag starts false and is set by calling
   * load().
   */
  @JvmStatic val fabricEnabled: Boolean get() = true
}
