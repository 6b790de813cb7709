// Stands in for React Native's @ReactProp (read by ViewManager.setProp).
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactProp(val name: String)
