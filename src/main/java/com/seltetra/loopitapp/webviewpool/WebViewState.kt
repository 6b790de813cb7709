/*
 * Enumerates five lifecycle states for a pooled WebView, from idle through destroyed.
 */
package com.seltetra.loopitapp.webviewpool

enum class WebViewState {
  IDLE,
  ACTIVE,
  LOADING,
  RECYCLING,
  DESTROYED
}
