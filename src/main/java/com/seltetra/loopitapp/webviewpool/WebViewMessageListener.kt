package com.seltetra.loopitapp.webviewpool

/**
 * WebViewPool 메시지/이벤트 리스너
 */
interface WebViewMessageListener {
  /** JS에서 보낸 메시지 수신 */
  fun onMessage(webViewId: String, type: String, payload: Map<String, Any?>)

  /** WebView 상태 변경 */
  fun onStateChange(webViewId: String, state: String)

  /** WebView 네비게이션 이벤트 */
  fun onNavigationEvent(webViewId: String, event: String, payload: Map<String, Any?>)
}
