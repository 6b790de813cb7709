// Stands in for React Native's view managers, ThemedReactContext and UIManagerModule.addUIBlock.
package com.facebook.react.uimanager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** The context views are created with: the activity as base, everything else from the app's React context. */
class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: android.content.Context) : ReactContext(base) {
  override val currentActivity: Activity? get() = reactApplicationContext.currentActivity
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>) = reactApplicationContext.getJSModule(jsInterface)
  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>) = reactApplicationContext.getNativeModule(nativeModuleInterface)
  override fun addLifecycleEventListener(listener: LifecycleEventListener) = reactApplicationContext.addLifecycleEventListener(listener)
  override fun removeLifecycleEventListener(listener: LifecycleEventListener) = reactApplicationContext.removeLifecycleEventListener(listener)
  override fun addActivityEventListener(listener: ActivityEventListener) = reactApplicationContext.addActivityEventListener(listener)
  override fun removeActivityEventListener(listener: ActivityEventListener) = reactApplicationContext.removeActivityEventListener(listener)
}

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String
  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T
  open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

  /** Creates a view as the renderer would: the React tag becomes the view's id. */
  fun createView(reactTag: Int, reactContext: ThemedReactContext): T = createViewInstance(reactContext).apply { id = reactTag }

  /** Sets a prop as JS would, through the @ReactProp setter with that name. */
  fun setProp(view: View, propName: String, value: Any?) {
    val setter = javaClass.methods.firstOrNull { it.getAnnotation(ReactProp::class.java)?.name == propName }
      ?: throw IllegalArgumentException("${getName()} has no prop $propName")
    val v = if (value is Number && setter.parameterTypes[1] == Int::class.javaPrimitiveType) value.toInt() else value
    try { setter.invoke(this, view, v) } catch (e: java.lang.reflect.InvocationTargetException) { throw e.targetException }
  }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()

class IllegalViewOperationException(message: String) : RuntimeException(message)

/** Resolves a React tag to the current activity's view with that id. */
class NativeViewHierarchyManager(private val context: ReactApplicationContext) {
  fun resolveView(tag: Int): View =
    context.currentActivity?.findViewById(tag) ?: throw IllegalViewOperationException("Trying to resolve view with tag $tag which doesn't exist")
}

fun interface UIBlock { fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager) }

class UIManagerModule(private val reactContext: ReactApplicationContext) : BaseJavaModule() {
  override fun getName() = "UIManager"
  /** Runs the block on the main thread (posted, as after the pending UI operations). */
  fun addUIBlock(block: UIBlock) {
    Handler(Looper.getMainLooper()).post { block.execute(NativeViewHierarchyManager(reactContext)) }
  }
}
