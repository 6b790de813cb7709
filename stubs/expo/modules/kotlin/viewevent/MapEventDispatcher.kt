// Stands in for Expo's MapEventDispatcher (`val onX by MapEventDispatcher()`): calling onX(map) records
// (view, "onX", map) in the view's AppContext.viewEvents.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.ViewEvent
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback { operator fun invoke(payload: Map<String, Any?>) }

class MapEventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) =
    ViewEventCallback { thisRef.appContext.viewEvents.add(ViewEvent(thisRef, property.name, it)) }
}
