// Stands in for React Native's RCTEventEmitter (view events to JS); events land in ReactApplicationContext.jsEvents.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableMap

interface RCTEventEmitter : JavaScriptModule {
  fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?)
}
