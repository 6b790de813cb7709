package com.seltetra.loopitapp.webviewpool

import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Android: ReactContext 기반 Container
 *
 * Pool에서 WebView를 가져와 부착
 * onDetachedFromWindow에서 자동 해제
 */
class PooledWebViewContainer(
  context: ThemedReactContext
) : FrameLayout(context) {

  private var currentWebViewId: String? = null
  private val pool = WebViewPool.getInstance(context)

  // Pending retry 상태
  private var pendingWebViewId: String? = null
  private var pendingRetryCount = 0
  /**
   * Retry budget: up to 5 attempts 50 ms apart, so a WebView that is not in the pool about 250 ms
   * after the first call is never attached.
   */
  private val maxRetryCount = 5
  private val retryDelayMs = 50L

  /** Pool에서 WebView 조회 */
  private fun resolveWebView(webViewId: String?): WebView? {
    if (webViewId.isNullOrEmpty()) return null
    return pool.getWebView(webViewId)?.webView
  }

  /** WebView ID 설정 및 부착 */
  fun setWebViewId(webViewId: String) {
    // 이미 동일한 ID가 설정되어 있으면 스킵
    if (webViewId == currentWebViewId && childCount > 0) {
      return
    }

    // 빈 문자열이 설정되면 기존 WebView 제거
    if (webViewId.isEmpty()) {
      removeAllViews()
      currentWebViewId = null
      pendingWebViewId = null
      pendingRetryCount = 0
      return
    }

    // Pool에서 WebView 조회
    val poolEntry = pool.getWebView(webViewId)
    val webView = poolEntry?.webView
    if (webView != null) {
      // 성공 - pending 상태 클리어
      pendingWebViewId = null
      pendingRetryCount = 0

      // Clear any previous child first, so the container never holds more than one WebView.
      removeAllViews()

      // WebView를 이전 부모에서 분리
      (webView.parent as? ViewGroup)?.removeView(webView)

      // 터치 이벤트 감지 및 부모의 터치 가로채기 제어
      webView.setOnTouchListener { _, event ->
        when (event.actionMasked) {
          MotionEvent.ACTION_DOWN -> {
            requestDisallowIntercept(true)
            sendEvent("topPoolTouchStart")
            // Returning false only observes the touch; the WebView still handles it as usual.
            false
          }
          MotionEvent.ACTION_POINTER_DOWN -> {
            // 멀티터치 시작 → 즉시 부모 간섭 차단
            requestDisallowIntercept(true)
            false
          }
          MotionEvent.ACTION_UP,
          MotionEvent.ACTION_CANCEL -> {
            requestDisallowIntercept(false)
            sendEvent("topPoolTouchEnd")
            false
          }
          else -> false
        }
      }

      // 부착
      addView(webView, LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
      ))

      // Layout 강제 재계산
      webView.requestLayout()
      webView.invalidate()

      currentWebViewId = webViewId
    } else {
      // Pool에 WebView가 아직 준비되지 않음 - 재시도 예약
      if (pendingWebViewId != webViewId) {
        pendingWebViewId = webViewId
        pendingRetryCount = 0
      }

      if (pendingRetryCount < maxRetryCount) {
        pendingRetryCount++
        postDelayed({
          // 아직 같은 ID가 pending 상태면 재시도
          if (pendingWebViewId == webViewId) {
            setWebViewId(webViewId)
          }
        }, retryDelayMs)
      } else {
        // 최대 재시도 횟수 초과 - 포기
        pendingWebViewId = null
        pendingRetryCount = 0
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    // 이미 ID가 설정되어 있으면 부착
    if (currentWebViewId != null && childCount == 0) {
      setWebViewId(currentWebViewId ?: "")
    }
  }

  private fun requestDisallowIntercept(disallow: Boolean) {
    var parent = parent
    // Every ancestor is told, not just the direct parent, because any ViewGroup up to the root may
    // intercept the gesture.
    while (parent is ViewGroup) {
      parent.requestDisallowInterceptTouchEvent(disallow)
      parent = parent.parent
    }
  }

  override fun onDetachedFromWindow() {
    // WebView 제거 (Pool에서 가져왔으므로 Pool에서 삭제하면 안됨)
    removeAllViews()

    // Only this container lets go; the pool entry is left alone so the WebView can be reused. The id
    // is kept, so a re-attach with the same id prop attaches the WebView again.
    pendingWebViewId = null
    pendingRetryCount = 0
    // 터치 상태 해제 (부모 차단 잔류 방지)
    requestDisallowIntercept(false)
    super.onDetachedFromWindow()
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (!hasWindowFocus) {
      // 포커스 잃음 → 터치 차단 해제
      requestDisallowIntercept(false)
    }
  }

  /**
   * The cast holds because the constructor takes a ThemedReactContext; the event goes to the JS
   * view registered under this view's id.
   */
  private fun sendEvent(eventName: String) {
    (context as ThemedReactContext)
      .getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(id, eventName, Arguments.createMap())
  }
}
