package com.seltetra.loopitapp.webviewpool

/**
 * Pool 명령으로 요청한 acquire 결과 대기.
 */
internal suspend fun awaitAcquire(cmd: PoolCommand.Acquire): PooledWebView? {
  // Suspends until the pool completes this command's completion.
  return cmd.completion.await()
}
