// Stands in for Expo's AppContext: creates the Expo modules (running their OnCreate) and keeps, in order,
// the events they send (Module.sendEvent) and their views send (MapEventDispatcher).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import expo.modules.ExpoModulesHostModule
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList

data class ModuleEvent(val module: String, val name: String, val body: Map<String, Any?>?)
data class ViewEvent(val view: View, val name: String, val payload: Map<String, Any?>)

class AppContext(private val reactApplicationContext: ReactApplicationContext, moduleClasses: List<Class<out Module>>) {
  val reactContext: Context? get() = reactApplicationContext
  val currentActivity: Activity? get() = reactApplicationContext.currentActivity
  val moduleEvents: MutableList<ModuleEvent> = CopyOnWriteArrayList()
  val viewEvents: MutableList<ViewEvent> = CopyOnWriteArrayList()
  val modules: List<Module> = moduleClasses.map { it.getDeclaredConstructor().newInstance().also { m -> m.attach(this) } }

  init { modules.forEach { it.definitionData.onCreate?.invoke() } }

  fun module(name: String): Module? = modules.firstOrNull { it.definitionData.name == name }

  companion object {
    /** The AppContext of an app's React context (held by ExpoModulesPackage's native module). */
    @JvmStatic fun of(reactContext: ReactContext): AppContext =
      reactContext.getNativeModule(ExpoModulesHostModule::class.java)!!.appContext
  }
}
