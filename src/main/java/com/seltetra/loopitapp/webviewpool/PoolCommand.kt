/*
 * Messages for the WebView pool: Acquire requests a WebView for a game with a priority and owner,
 * and Release returns one by id. Each message carries a CompletableDeferred for its result.
 */
package com.seltetra.loopitapp.webviewpool

import kotlinx.coroutines.CompletableDeferred

sealed class PoolCommand {
    data class Acquire(
        val gameUrl: String,
        val gameId: String,
        val priority: AcquirePriority,
        val ownerId: String,
        val timestamp: Long = System.currentTimeMillis(),
        val completion: CompletableDeferred<PooledWebView?>
    ) : PoolCommand()

    data class Release(
        val webViewId: String,
        val completion: CompletableDeferred<Unit>
    ) : PoolCommand()
}
