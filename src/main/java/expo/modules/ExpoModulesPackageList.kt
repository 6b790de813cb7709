// The app's Expo modules, as Expo's autolinking generates this list.
package expo.modules

import expo.modules.kotlin.modules.Module

object ExpoModulesPackageList {
  @JvmStatic fun getModulesList(): List<Class<out Module>> = listOf(
    expo.modules.nativefeed.feed.NativeFeedModule::class.java,
  )
}
