package com.seltetra.loopitapp.webviewpool

import android.util.Log

import kotlinx.coroutines.delay

private const val TAG = "WebViewPool"

private const val RECYCLE_LOAD_HOP_DELAY_MS = 100L

/**
 * 잠시 대기한 뒤 WebView를 ACTIVE로 전환하고 loadGame을 호출한다.
 * 대기 중 WebView가 해제되면(loadGeneration 변경) 로드를 중단하고 WebView를 다시 보이게 한다.
 */
internal suspend fun recycleAndLoad(webView: PooledWebView, gen: Int, pool: WebViewPool, url: String) {
  delay(RECYCLE_LOAD_HOP_DELAY_MS)
  if (webView.loadGeneration != gen) {
    Log.d(TAG, "recycleAndLoad: ${webView.id.take(8)} released during delay, aborting")
    pool.mainHandler.post { webView.webView.visibility = android.view.View.VISIBLE }
    return
  }
  // ACTIVE is set only after the generation check, so a WebView released during the 100 ms wait is
  // never marked active.
  webView.state = WebViewState.ACTIVE
  pool.loadGame(webView, url)
}
