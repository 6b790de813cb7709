// Stands in for React Native's DeviceEventManagerModule.RCTDeviceEventEmitter and the permission types
// (PermissionAwareActivity, PermissionListener). Emitted events land in ReactApplicationContext.jsEvents.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

object DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}

fun interface PermissionListener {
  /** Returns true when the request was handled, so the listener is dropped. */
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}

interface PermissionAwareActivity {
  fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}
