/*
 * Exposes the pool container to React Native as the PooledWebView view: each instance is a
 * PooledWebViewContainer, which takes the webViewId prop and emits touch start and end events.
 */
package com.seltetra.loopitapp.webviewpool

import android.widget.FrameLayout

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Android: ViewManager 구현
 *
 * JS에서 사용:
 * <PooledWebView webViewId={id} />
 */
class PooledWebViewManager : SimpleViewManager<FrameLayout>() {

  override fun getName(): String = "PooledWebView"

  override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout {
    return PooledWebViewContainer(reactContext)
  }

  /**
   * Maps the container's native event names to the JS props onPoolTouchStart and onPoolTouchEnd.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    return mutableMapOf(
      "topPoolTouchStart" to mapOf("registrationName" to "onPoolTouchStart"),
      "topPoolTouchEnd" to mapOf("registrationName" to "onPoolTouchEnd")
    )
  }

  @ReactProp(name = "webViewId")
  fun setWebViewId(view: FrameLayout, webViewId: String?) {
    try {
      val container = view as? PooledWebViewContainer ?: return
      // A null prop becomes an empty string, which makes the container drop its WebView.
      container.setWebViewId(webViewId ?: "")
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
