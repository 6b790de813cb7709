package com.seltetra.loopitapp.webviewpool

import android.util.Log

import kotlinx.coroutines.delay

private const val TAG = "WebViewPool"

private const val GAME_LOAD_HOP_DELAY_MS = 50L

/**
 * 잠시 대기한 뒤 loadGame을 호출한다.
 * 대기 중 WebView가 해제되면(loadGeneration 변경) 로드를 중단하고 WebView를 다시 보이게 한다.
 */
internal suspend fun clearAndLoad(webView: PooledWebView, gen: Int, pool: WebViewPool, url: String) {
  // Releasing the WebView during this wait changes loadGeneration, so the check below drops a
  // stale load.
  delay(GAME_LOAD_HOP_DELAY_MS)
  if (webView.loadGeneration != gen) {
    Log.d(TAG, "clearAndLoad: ${webView.id.take(8)} released during delay, aborting")
    // Visibility is set through the main handler because views must only be changed on the main
    // thread.
    pool.mainHandler.post { webView.webView.visibility = android.view.View.VISIBLE }
    return
  }
  pool.loadGame(webView, url)
}
