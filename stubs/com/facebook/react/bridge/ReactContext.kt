// Stands in for React Native's ReactContext / ReactApplicationContext and its listener types. The host part:
// the native modules and view managers, the current activity, lifecycle and activity-event dispatch, and the
// events sent to JS (kept in order, since there is no JS engine).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

interface JavaScriptModule

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
  override fun onNewIntent(intent: Intent) {}
}

/** An event sent to JS: a device event has no [viewTag]; a view event (RCTEventEmitter) has one. */
data class JSEvent(val name: String, val data: Any?, val viewTag: Int? = null)

abstract class ReactContext(base: Context) : ContextWrapper(base) {
  abstract val currentActivity: Activity?
  abstract fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T
  abstract fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T?
  abstract fun addLifecycleEventListener(listener: LifecycleEventListener)
  abstract fun removeLifecycleEventListener(listener: LifecycleEventListener)
  abstract fun addActivityEventListener(listener: ActivityEventListener)
  abstract fun removeActivityEventListener(listener: ActivityEventListener)
  fun runOnUiQueueThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext ?: context) {
  /**
   * This stub holds the activity strongly; React Native's ReactContext keeps the current activity
   * only through a weak reference.
   */
  override var currentActivity: Activity? = null; private set
  val nativeModules = mutableListOf<NativeModule>()
  val viewManagers = mutableListOf<ViewManager<*, *>>()
  /** Everything sent to JS through RCTDeviceEventEmitter.emit and RCTEventEmitter.receiveEvent, in order. */
  val jsEvents: MutableList<JSEvent> = CopyOnWriteArrayList()
  private val lifecycleListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()

  private val deviceEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) { jsEvents.add(JSEvent(eventName, data)) }
  }
  private val viewEmitter = object : RCTEventEmitter {
    override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) { jsEvents.add(JSEvent(eventName, event, targetTag)) }
  }

  /**
   * Only the two emitters exist here, and they append to jsEvents instead of reaching JS; React
   * Native hands back a proxy for any JS module interface, where this stub throws.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = when (jsInterface) {
    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java -> deviceEmitter as T
    RCTEventEmitter::class.java -> viewEmitter as T
    else -> throw IllegalArgumentException("No JS module ${jsInterface.name}")
  }
  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    nativeModules.firstOrNull { nativeModuleInterface.isInstance(it) }?.let { nativeModuleInterface.cast(it) }
  fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }
  fun getViewManager(name: String): ViewManager<*, *>? = viewManagers.firstOrNull { it.getName() == name }
  fun deviceEvents(name: String? = null) = jsEvents.filter { it.viewTag == null && (name == null || it.name == name) }

  /**
   * A listener added while the host is resumed gets no onHostResume in this stub, unlike React
   * Native, which posts one to it.
   */
  override fun addLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.add(listener) }
  override fun removeLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.remove(listener) }
  override fun addActivityEventListener(listener: ActivityEventListener) { activityListeners.add(listener) }
  override fun removeActivityEventListener(listener: ActivityEventListener) { activityListeners.remove(listener) }

  fun onHostResume(activity: Activity?) { currentActivity = activity; lifecycleListeners.forEach { it.onHostResume() } }
  fun onHostPause() = lifecycleListeners.forEach { it.onHostPause() }
  fun onHostDestroy() { lifecycleListeners.forEach { it.onHostDestroy() }; currentActivity = null }
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  fun onNewIntent(activity: Activity?, intent: Intent) { currentActivity = activity ?: currentActivity; activityListeners.forEach { it.onNewIntent(intent) } }
  fun setCurrentActivity(activity: Activity?) { currentActivity = activity }
  /** Tears the instance down: every native module is invalidated. */
  fun invalidate() = nativeModules.forEach { it.invalidate() }

  /**
   * Calls a @ReactMethod as JS would: arguments are JS-like values (Map/List/Number/String/Boolean/null),
   * converted to the method's parameter types; a trailing Promise parameter gets a new [PromiseImpl],
   * which is returned (null when the method takes no promise).
   */
  fun callMethod(moduleName: String, methodName: String, vararg args: Any?): PromiseImpl? {
    val module = getNativeModule(moduleName) ?: throw IllegalArgumentException("No native module $moduleName")
    val method = module.javaClass.methods.firstOrNull { m -> m.name == methodName &&
      generateSequence<Class<*>>(module.javaClass) { it.superclass }.any { c ->
        c.declaredMethods.any { it.name == methodName && it.parameterTypes.contentEquals(m.parameterTypes) && it.isAnnotationPresent(ReactMethod::class.java) } } }
      ?: throw IllegalArgumentException("No @ReactMethod $moduleName.$methodName")
    val types = method.parameterTypes
    val promise = if (types.lastOrNull() == Promise::class.java) PromiseImpl() else null
    val jsCount = types.size - (if (promise != null) 1 else 0)
    require(args.size == jsCount) { "$moduleName.$methodName takes $jsCount arguments, got ${args.size}" }
    val converted = args.mapIndexed { i, a -> fromJs(a, types[i]) } + listOfNotNull(promise)
    try { method.invoke(module, *converted.toTypedArray()) } catch (e: java.lang.reflect.InvocationTargetException) { throw e.targetException }
    return promise
  }

  private fun fromJs(v: Any?, type: Class<*>): Any? = when {
    v == null -> null
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (v as Number).toInt()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (v as Number).toDouble()
    type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (v as Number).toFloat()
    type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (v as Number).toLong()
    v is Map<*, *> && type.isAssignableFrom(WritableNativeMap::class.java) -> Arguments.makeNativeMap(v.entries.associate { it.key.toString() to it.value })
    v is List<*> && type.isAssignableFrom(WritableNativeArray::class.java) -> Arguments.makeNativeArray(v)
    else -> v
  }
}
