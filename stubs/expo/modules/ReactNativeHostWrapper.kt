// Stands in for Expo's React Native glue (ReactNativeHostWrapper, ReactActivityDelegateWrapper,
// ApplicationLifecycleDispatcher) and ExpoModulesPackage, which creates the Expo modules listed in
// ExpoModulesPackageList with one AppContext when the React context is built.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import expo.modules.kotlin.AppContext

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) : ReactNativeHost(application) {
  override fun getPackages() = host.getPackages()
  override fun getJSMainModuleName() = host.getJSMainModuleName()
  override fun getUseDeveloperSupport() = host.getUseDeveloperSupport()

  companion object {
    @JvmStatic fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
      object : ReactHost { override val currentReactContext get() = reactNativeHost.currentReactContext }
  }
}

class ReactActivityDelegateWrapper(activity: ReactActivity, val isNewArchitectureEnabled: Boolean, val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, delegate.mainComponentName)

/** No autolinked package here has application lifecycle listeners, so there is nothing to pass on. */
object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) {}
  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ExpoModulesHostModule(reactContext))
}

/** Holds the AppContext (and so every Expo module) inside the React context. */
class ExpoModulesHostModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  val appContext = AppContext(reactContext, ExpoModulesPackageList.getModulesList())
  override fun getName() = "ExpoModulesCore"
}
