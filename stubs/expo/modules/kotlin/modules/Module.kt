// Stands in for Expo's Module and ModuleDefinition DSL (Name, OnCreate, Events, OnStartObserving,
// OnStopObserving, Function, AsyncFunction, View { Prop, Events, AsyncFunction }). The definition is kept so
// a caller can look up a function, view, prop or view function by name and call it with JS-like arguments.
@file:Suppress("FunctionName", "UNCHECKED_CAST")
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleEvent
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext; private set
  lateinit var definitionData: ModuleDefinitionData; private set
  abstract fun definition(): ModuleDefinitionData

  fun attach(context: AppContext) { appContext = context; definitionData = definition() }

  /** Kept in appContext.moduleEvents whether or not JS observes (JS would drop it while nobody listens). */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.moduleEvents.add(ModuleEvent(definitionData.name, name, body))
  }

  // ── The JS side's part ──
  /** Calls a Function or AsyncFunction by name (on the calling thread) and returns its result. */
  fun call(name: String, vararg args: Any?): Any? =
    (definitionData.functions[name] ?: throw IllegalArgumentException("${definitionData.name} has no function $name")).call(args.toList())
  /** As JS adding its first listener / removing its last one. */
  fun startObserving() { definitionData.onStartObserving?.invoke() }
  fun stopObserving() { definitionData.onStopObserving?.invoke() }
  fun viewDefinition(view: View) = definitionData.views.first { it.viewClass.java.isInstance(view) }
  /** Creates a view by its class's simple name (or the module name when it has one view), with the activity as context. */
  fun createView(name: String): View {
    val def = definitionData.views.firstOrNull { it.viewClass.java.simpleName == name }
      ?: definitionData.views.singleOrNull()?.takeIf { name == definitionData.name } ?: throw IllegalArgumentException("No view $name")
    return def.viewClass.java.getConstructor(android.content.Context::class.java, AppContext::class.java)
      .newInstance(appContext.currentActivity ?: appContext.reactContext, appContext)
  }
  fun createView(viewClass: KClass<out View>) = createView(viewClass.java.simpleName)
  fun setProp(view: View, name: String, value: Any?) {
    val prop = viewDefinition(view).props[name] ?: throw IllegalArgumentException("No prop $name")
    prop.call(listOf(view, value))
  }
  fun callView(view: View, name: String, vararg args: Any?): Any? {
    val fn = viewDefinition(view).functions[name] ?: throw IllegalArgumentException("No view function $name")
    return fn.call(listOf(view) + args)
  }
}

/** A function (or prop setter) with its declared parameter types; [call] converts JS-like arguments to them. */
class FunctionDef(val name: String, val isAsync: Boolean, val types: List<KType>, private val body: (List<Any?>) -> Any?) {
  /**
   * isAsync is never read: an AsyncFunction's body runs inline and its value is returned directly,
   * whereas Expo gives JS a promise that settles later.
   */
  fun call(args: List<Any?>): Any? {
    require(args.size <= types.size) { "$name takes ${types.size} arguments, got ${args.size}" }
    return body(types.mapIndexed { i, t -> convert(args.getOrNull(i), t, "$name argument $i") })
  }
}

fun convert(value: Any?, type: KType, what: String): Any? {
  if (value == null) { require(type.isMarkedNullable) { "$what may not be null" }; return null }
  val cls = (type.classifier as? KClass<*>)?.javaObjectType ?: return value
  return when {
    cls == Int::class.javaObjectType -> (value as Number).toInt()
    cls == Long::class.javaObjectType -> (value as Number).toLong()
    cls == Double::class.javaObjectType -> (value as Number).toDouble()
    cls == Float::class.javaObjectType -> (value as Number).toFloat()
    List::class.java.isAssignableFrom(cls) -> (value as Iterable<*>).map { convert(it, type.arguments[0].type ?: typeOf<Any?>(), what) }
    Map::class.java.isAssignableFrom(cls) -> (value as Map<*, *>).mapValues { convert(it.value, type.arguments[1].type ?: typeOf<Any?>(), what) }
    cls.isInstance(value) -> value
    else -> throw IllegalArgumentException("$what: expected ${cls.simpleName}, got ${value.javaClass.simpleName}")
  }
}

open class FunctionsBuilder {
  val functions = LinkedHashMap<String, FunctionDef>()
  val events = mutableListOf<String>()
  fun Events(vararg names: String) { events.addAll(names) }
  @PublishedApi internal fun add(name: String, async: Boolean, types: List<KType>, body: (List<Any?>) -> Any?) { functions[name] = FunctionDef(name, async, types, body) }
  @JvmName("Function0") inline fun Function(name: String, crossinline body: () -> Any?) = add(name, false, listOf()) { a -> body() }
  @JvmName("Function1") inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) = add(name, false, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }
  @JvmName("Function2") inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) = add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }
  @JvmName("Function3") inline fun <reified P0, reified P1, reified P2, R> Function(name: String, crossinline body: (P0, P1, P2) -> R) = add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  @JvmName("AsyncFunction0") inline fun AsyncFunction(name: String, crossinline body: () -> Any?) = add(name, true, listOf()) { a -> body() }
  @JvmName("AsyncFunction1") inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) = add(name, true, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }
  @JvmName("AsyncFunction2") inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }
  @JvmName("AsyncFunction3") inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  @JvmName("AsyncFunction4") inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
  @JvmName("AsyncFunction5") inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }
  @JvmName("AsyncFunction6") inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5) }
  @JvmName("AsyncFunction7") inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6) }
}

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) : FunctionsBuilder() {
  val props = LinkedHashMap<String, FunctionDef>()
  var usesCSSProps = false
  inline fun <reified V : View, reified P> Prop(name: String, crossinline body: (V, P) -> Unit) {
    props[name] = FunctionDef(name, false, listOf(typeOf<V>(), typeOf<P>())) { a -> body(a[0] as V, a[1] as P) }
  }
}

class ModuleDefinitionBuilder : FunctionsBuilder() {
  var name: String? = null
  var onCreate: (() -> Unit)? = null
  var onStartObserving: (() -> Unit)? = null
  var onStopObserving: (() -> Unit)? = null
  val views = mutableListOf<ViewDefinitionBuilder<*>>()
  fun Name(name: String) { this.name = name }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnStartObserving(body: () -> Unit) { onStartObserving = body }
  fun OnStopObserving(body: () -> Unit) { onStopObserving = body }
  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) { views.add(ViewDefinitionBuilder(viewClass).apply(body)) }
}

class ModuleDefinitionData(b: ModuleDefinitionBuilder) {
  /**
   * A module without Name fails here, whereas Expo falls back to the module class's simple name.
   */
  val name = b.name ?: throw IllegalStateException("Module without Name")
  val onCreate = b.onCreate
  val onStartObserving = b.onStartObserving
  val onStopObserving = b.onStopObserving
  val events: List<String> = b.events
  val functions: Map<String, FunctionDef> = b.functions
  val views: List<ViewDefinitionBuilder<*>> = b.views
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionData(ModuleDefinitionBuilder().apply(block))
