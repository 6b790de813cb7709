// Stands in for React Native's native module base types (NativeModule, ReactContextBaseJavaModule, @ReactMethod).
package com.facebook.react.bridge

import android.app.Activity

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
  fun initialize() {}
  fun invalidate() {}
}

abstract class BaseJavaModule : NativeModule

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : BaseJavaModule() {
  fun getCurrentActivity(): Activity? = reactApplicationContext.currentActivity
}
