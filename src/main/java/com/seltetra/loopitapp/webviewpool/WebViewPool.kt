/*
 * Keeps a process-wide set of pre-created WebViews for web games and hands them to callers,
 * reusing idle views first and reclaiming the least recently active busy view when none is idle.
 * Acquire and release requests go through an unbounded channel that one coroutine on the main
 * dispatcher reads, and every change to a pooled view's state, game and load generation happens
 * under a shared mutex. Loads are staged: a view is hidden and blanked, then a delayed coroutine
 * starts the real load only if the view's load generation still matches, so superseded requests
 * drop out. Audio is blocked in every view but the active one by injected scripts. Page, bridge
 * and permission callbacks go to a global message listener and to per-WebView listeners. The pool
 * is filled only by preloadWebViews, so configure or ensureConfigured must run before acquire can
 * find a view.
 */
package com.seltetra.loopitapp.webviewpool

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import expo.modules.nativefeed.core.PoolLifecycleListener
import expo.modules.nativefeed.core.SlotState

/**
 * File-private, so other files in this package can declare their own TAG.
 */
private const val TAG = "WebViewPool"

/**
 * WebView Pool Manager
 * Uses Kotlin Coroutines + Actor to ensure thread safety
 */
class WebViewPool private constructor(private val context: Context) {

    /**
     * Holds the single pool instance and the scripts injected into every page.
     */
    companion object {
        /**
         * Volatile so the unlocked first read in getInstance sees an instance that another thread
         * published.
         */
        @Volatile
        private var instance: WebViewPool? = null

        /**
         * Double-checked locking: the fast path returns without locking, and the second check
         * inside the lock means two threads racing on the first call create only one pool. The
         * application context is kept, so the pool does not hold on to an Activity.
         */
        fun getInstance(context: Context): WebViewPool {
            return instance ?: synchronized(this) {
                instance ?: WebViewPool(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * Installs window.postToNative once per page. The __bridgeInstalled guard keeps the
         * repeated injection from createWebView and onPageStarted from adding a second copy. It
         * wraps each message as JSON {type, payload} for the NativeBridge interface and announces
         * bridgeReady right away.
         */
        private val BRIDGE_SCRIPT = """
            (function() {
                if (window.__bridgeInstalled) return;
                window.__bridgeInstalled = true;

                window.postToNative = function(type, payload) {
                    if (window.NativeBridge) {
                        NativeBridge.postMessage(JSON.stringify({
                            type: type,
                            payload: payload || {}
                        }));
                    }
                };

                window.postToNative('bridgeReady', {});
            })();
        """.trimIndent()

        /**
         * Polyfill DeviceOrientationEvent / DeviceMotionEvent.requestPermission()
         * so that calls to it resolve to 'granted'.
         */
        private val DEVICE_MOTION_PERMISSION_POLYFILL = """
            (function() {
                if (typeof DeviceOrientationEvent !== 'undefined' && typeof DeviceOrientationEvent.requestPermission !== 'function') {
                    DeviceOrientationEvent.requestPermission = function() { return Promise.resolve('granted'); };
                }
                if (typeof DeviceMotionEvent !== 'undefined' && typeof DeviceMotionEvent.requestPermission !== 'function') {
                    DeviceMotionEvent.requestPermission = function() { return Promise.resolve('granted'); };
                }
            })();
        """.trimIndent()

        /**
         * Sets the blocked flag to true only when the page has not defined it yet; onPageStarted
         * overwrites it straight after with the pooled view's own state.
         */
        private val AUDIO_BLOCKER_SCRIPT = """
            (function() {
                // Default to blocked state for non-active WebViews
                if (typeof window.__loopitAudioBlocked === 'undefined') {
                    window.__loopitAudioBlocked = true;
                }
            })();
        """.trimIndent()

        /**
         * Disable longpress selection, style selection and right-click menu
         */
        private val DISABLE_SELECTION_SCRIPT = """
            (function() {
                var style = document.createElement('style');
                style.textContent = '* { -webkit-user-select: none !important; user-select: none !important; -webkit-touch-callout: none !important; -webkit-tap-highlight-color: transparent !important; }';
                (document.head || document.documentElement).appendChild(style);
                document.addEventListener('contextmenu', function(e) { e.preventDefault(); return false; }, true);
                document.addEventListener('selectstart', function(e) { e.preventDefault(); return false; }, true);
            })();
        """.trimIndent()
    }

    /**
     * The main dispatcher runs command processing, load staging and WebView calls on the UI
     * thread. SupervisorJob keeps one failed coroutine from cancelling the others, and destroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Unbounded, so release can use trySend from any thread without suspending or dropping a
     * command; commands are handled one at a time in the order sent.
     */
    private val commandChannel = Channel<PoolCommand>(Channel.UNLIMITED)
    /**
     * Keyed by the random UUID given at creation. A concurrent map, because getWebView,
     * injectScript and getStats read it from callers' threads while the main thread changes it.
     */
    private val pool = ConcurrentHashMap<String, PooledWebView>()

    private var config = WebViewPoolConfig()
    var messageListener: WebViewMessageListener? = null
    /**
     * Receives the missing Android permissions and a callback taking whether they were granted.
     * Without a requester, camera or microphone requests whose permission the app does not yet
     * hold are denied.
     */
    private var permissionRequester: ((Array<String>, (Boolean) -> Unit) -> Unit)? = null
    /**
     * Returns whether it started a chooser; the second argument is the result callback, which
     * takes a result code and the returned Intent.
     */
    private var fileChooserRequester: ((FileChooserRequest, (Int, Intent?) -> Unit) -> Boolean)? = null

    /**
     * The one view whose audio is unblocked. setActive, pauseAllAudio and processRelease write it,
     * and the audio controller's lambda also reads it.
     */
    @Volatile
    private var activeWebViewId: String? = null
    /**
     * A setActive target held back while lifecyclePaused is set, and applied when the pause ends.
     */
    @Volatile
    private var pendingActiveWebViewId: String? = null
    /**
     * The single outstanding file chooser callback; a newer chooser answers the older one with
     * null first, so no page waits on it forever.
     */
    private var pendingFilePathCallback: ValueCallback<Array<Uri>>? = null
    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /** Holds the active WebView id for callers outside the pool. */
    val audioController = NativeAudioController(audioManager) { activeWebViewId }
    /**
     * Written only inside a main-thread post, so setActive posts queued after it see the new
     * value.
     */
    @Volatile
    private var lifecyclePaused = false
    /**
     * Copy-on-write, so the notify methods can iterate while listeners are added or removed.
     */
    private val lifecycleListeners = CopyOnWriteArrayList<PoolLifecycleListener>()
    /** Per-WebView navigation and message listeners; null once the pool is destroyed. */
    var listeners: WebViewListeners? = WebViewListeners()
        private set
    /**
     * Null when getInstance throws; every later cookie call goes through ?., so cookie writes are
     * then silently skipped.
     */
    private val cookieManager: CookieManager? = try {
        CookieManager.getInstance()
    } catch (e: Exception) {
        // WebView may not be available yet
        Log.e(TAG, "CookieManager.getInstance() failed, WebView may be unavailable", e)
        null
    }

    /**
     * Guards the state, game id and URL, generation and last-active time of pooled views across
     * the command processor and the load coroutines. It is held only briefly and never across a
     * delay.
     */
    private val poolMutex = Mutex()

    /**
     * Counters reported by getStats: acquire commands processed, and takeovers of a busy view.
     */
    private val acquireCount = AtomicInteger(0)
    private val forceReclaimCount = AtomicInteger(0)

    /**
     * Sets the page flag, then pauses and mutes through the page's own media control object when
     * there is one. Otherwise it records in loopitWasPlaying whether each audio or video element
     * was playing, then mutes and pauses it, so unblockAudio restarts only those elements. It also
     * stops cameras through the camera control object, if present, and fires nativeAudioPause.
     */
    private val blockAudioScript = """
        (function() {
            window.__loopitAudioBlocked = true;
            try {
                if (window.__LoopitMediaControl__) {
                    if (typeof window.__LoopitMediaControl__.pauseAll === 'function') {
                        window.__LoopitMediaControl__.pauseAll();
                    }
                    if (typeof window.__LoopitMediaControl__.muteAll === 'function') {
                        window.__LoopitMediaControl__.muteAll();
                    }
                } else {
                    document.querySelectorAll('audio, video').forEach(function(el) {
                        try { el.dataset.loopitWasPlaying = (!el.paused ? '1' : '0'); } catch (e) {}
                        try { el.muted = true; } catch (e) {}
                        try { el.pause(); } catch (e) {}
                    });
                }
            } catch (e) {}

            if (window.__LoopitCameraControl__ && typeof window.__LoopitCameraControl__.stopAll === 'function') {
                window.__LoopitCameraControl__.stopAll();
            }
            window.dispatchEvent(new CustomEvent('nativeAudioPause'));
        })();
    """.trimIndent()

    /**
     * The processor starts at construction, so acquire commands sent before configure are queued
     * rather than lost.
     */
    init {
        cookieManager?.setAcceptCookie(true)
        startCommandProcessor()
    }

    /**
     * Configure the pool
     */
    fun configure(config: WebViewPoolConfig) {
        // Replaces the whole config, unlike the map overload, which changes only the keys given.
        this.config = config
        Log.i(TAG, "configure: $config")
        // WebViews must be created on the main thread. From another thread the preload is posted,
        // and the caller waits up to 3 seconds, then carries on even if the preload has not
        // finished.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            preloadWebViews()
        } else {
            val latch = CountDownLatch(1)
            mainHandler.post {
                preloadWebViews()
                latch.countDown()
            }
            try {
                latch.await(3, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Log.w(TAG, "configure: interrupted while waiting for preload")
            }
        }
    }

    /**
     * Configure custom permission requester via host app
     */
    fun setPermissionRequester(requester: ((Array<String>, (Boolean) -> Unit) -> Unit)?) {
        // Stored as given and read each time a page asks for camera or microphone.
        this.permissionRequester = requester
    }

    fun setFileChooserRequester(requester: ((FileChooserRequest, (Int, Intent?) -> Unit) -> Boolean)?) {
        this.fileChooserRequester = requester
    }

    /**
     * The flag changes inside a main-thread post, so it is ordered with queued setActive posts.
     * Pausing clears both the active and the pending id; resuming applies any id that setActive
     * deferred during the pause.
     */
    fun setLifecyclePaused(paused: Boolean) {
        mainHandler.post {
            lifecyclePaused = paused
            if (paused) {
                // Any earlier deferred target is dropped too, so a resume reapplies only a
                // setActive that arrived during this pause.
                pendingActiveWebViewId = null
                activeWebViewId = null
                return@post
            }

            val pending = pendingActiveWebViewId
            pendingActiveWebViewId = null
            if (pending != null) {
                // setActive posts again; by then lifecyclePaused is false unless another pause was
                // posted first, so the id is not deferred again.
                setActive(pending)
            }
        }
    }

    /**
     * Configure from map
     */
    fun configure(options: Map<String, Any?>) {
        // Only keys present in the map change the config. A present key whose value is null or of
        // the wrong type falls back to the default shown; for example, maxPoolSize given as the
        // string "4" gives 3.
        if (options.containsKey("maxPoolSize")) {
            config = config.copy(maxPoolSize = (options["maxPoolSize"] as? Number)?.toInt() ?: 3)
        }
        if (options.containsKey("acquireTimeoutMs")) {
            config = config.copy(acquireTimeoutMs = (options["acquireTimeoutMs"] as? Number)?.toLong() ?: 5000L)
        }
        if (options.containsKey("enableAudioBlocker")) {
            config = config.copy(enableAudioBlocker = options["enableAudioBlocker"] as? Boolean ?: true)
        }
        // Non-string entries are dropped, so ["a", 1] gives ["a"]; a value that is not a list
        // gives an empty list.
        if (options.containsKey("baseScripts")) {
            val scripts = options["baseScripts"] as? List<*>
            config = config.copy(baseScripts = scripts?.filterIsInstance<String>() ?: emptyList())
        }
        if (options.containsKey("cookieHeader")) {
            // A null or non-string value clears the header.
            config = config.copy(cookieHeader = options["cookieHeader"] as? String)
        }
        // Same main-thread rule as the other overload, but the wait here is up to 5 seconds, and
        // an interrupt is restored on the waiting thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            preloadWebViews()
        } else {
            val latch = CountDownLatch(1)
            mainHandler.post {
                preloadWebViews()
                latch.countDown()
            }
            try {
                latch.await(5, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Acquire a WebView (suspend function)
     */
    suspend fun acquire(gameUrl: String, gameId: String, priority: AcquirePriority = AcquirePriority.PRELOAD, ownerId: String = "default"): PooledWebView? {
        // The command carries a deferred that the command processor completes. This call waits for
        // it no longer than acquireTimeoutMs and returns null when no answer came in time.
        val deferred = CompletableDeferred<PooledWebView?>()
        val command = PoolCommand.Acquire(gameUrl, gameId, priority, ownerId, completion = deferred)

        // Send on an unlimited channel never suspends for lack of capacity.
        commandChannel.send(command)

        return withTimeoutOrNull(config.acquireTimeoutMs) {
            deferred.await()
        }
    }

    /**
     * Acquire a WebView (callback version)
     */
    fun acquire(gameUrl: String, gameId: String, callback: (PooledWebView?) -> Unit) {
        // Launched on the main dispatcher, so the callback runs on the main thread. It always uses
        // PRELOAD priority and the default owner.
        scope.launch {
            val webView = acquire(gameUrl, gameId, AcquirePriority.PRELOAD)
            callback(webView)
        }
    }

    /**
     * Release a WebView
     */
    fun release(webViewId: String) {
        // Nothing awaits the completion here. release returns at once, and the view turns idle
        // only when the processor reaches the command, after any acquires queued before it.
        val deferred = CompletableDeferred<Unit>()
        val command = PoolCommand.Release(webViewId, deferred)
        commandChannel.trySend(command)
    }

    /**
     * Reload a WebView with a new load generation to drop stale callbacks.
     */
    fun reload(webViewId: String) {
        // The locked block picks the view and URL and bumps the generation. The load itself is
        // staged outside the lock by clearAndLoad, whose coroutine takes the non-reentrant mutex
        // again.
        scope.launch {
            val target = poolMutex.withLock {
                val webView = pool[webViewId] ?: return@withLock null
                // Falls back to the URL the WebView is showing when the pool holds no game URL for
                // it; a null or empty result means there is nothing to reload.
                val url = webView.currentGameUrl ?: webView.webView.url
                if (url.isNullOrEmpty()) return@withLock null
                // A WebView that still holds its game (loading, recycling or after an error) is made
                // ACTIVE, so clearAndLoad loads it again.
                if (webView.currentGameUrl != null) webView.state = WebViewState.ACTIVE

                // clearAndLoad compares against this generation later, so loads staged before this
                // reload stop at their checks.
                webView.loadGeneration++
                webView.lastActiveTime = System.currentTimeMillis()
                webView to url
            } ?: return@launch

            clearAndLoad(target.first, target.second)
        }
    }

    /**
     * Set current active WebView (lifecycle)
     */
    fun setActive(webViewId: String?, postUnblockScripts: List<String> = emptyList()) {
        // All work is posted to the main thread so it is ordered with setLifecyclePaused. A
        // non-null id sent while paused is only remembered, but null still goes through and clears
        // the active view.
        mainHandler.post {
            if (webViewId != null && lifecyclePaused) {
                pendingActiveWebViewId = webViewId
                Log.d(TAG, "setActive deferred by lifecyclePaused: ${webViewId.take(8)}")
                return@post
            }

            pendingActiveWebViewId = null
            // Same id again: audio state stays as it is and only the extra scripts run. For
            // example, setActive(a) followed by setActive(a, [s]) injects only s.
            if (activeWebViewId == webViewId) {
                if (webViewId != null && postUnblockScripts.isNotEmpty()) {
                    pool[webViewId]?.apply {
                        for (script in postUnblockScripts) {
                            injectScript(script)
                        }
                    }
                }
                return@post
            }

            // Every other view is blocked with force, so the block script runs again even on views
            // already marked as blocked.
            pool.values.forEach {
                if (it.id != webViewId) {
                    blockAudio(it, true)
                }
            }

            activeWebViewId = webViewId
            // An id that is not in the pool still becomes the active id, and then no view is
            // unblocked.
            webViewId?.let { pool[it]?.let { wv -> unblockAudio(wv, postUnblockScripts) } }
            Log.d(TAG, "setActive: ${webViewId?.take(8)}")
        }
    }

    /**
     * Inject script
     */
    fun injectScript(webViewId: String, script: String, callback: ((String?) -> Unit)? = null) {
        // An unknown id is ignored, and the callback is then never called.
        pool[webViewId]?.injectScript(script, callback)
    }

    /**
     * Send message to WebView
     */
    fun sendMessage(webViewId: String, type: String, payload: Map<String, Any?>) {
        // JSONObject serializes the nested map, so the page gets an object literal as the event
        // detail, such as {type:"lifecycle", payload:{event:"destroy"}}.
        val json = JSONObject(mapOf("type" to type, "payload" to payload)).toString()
        val script = "window.dispatchEvent(new CustomEvent('nativeMessage', { detail: $json }));"
        injectScript(webViewId, script)
    }

    /**
     * Get WebView
     */
    fun getWebView(id: String): PooledWebView? = pool[id]

    /**
     * Get stats
     */
    fun getStats(): Map<String, Any> {
        // LOADING counts as active, while RECYCLING and DESTROYED views are counted only in
        // totalCount.
        val activeCount = pool.values.count { it.state == WebViewState.ACTIVE || it.state == WebViewState.LOADING }
        val idleCount = pool.values.count { it.state == WebViewState.IDLE }

        return mapOf(
            "totalCount" to pool.size,
            "activeCount" to activeCount,
            "occupiedCount" to pool.values.count { it.lifecycle == SlotState.OCCUPIED },
            "idleCount" to idleCount,
            "maxSize" to config.maxPoolSize,
            "activeWebViewId" to (activeWebViewId ?: ""),
            "acquireCount" to acquireCount.get(),
            "forceReclaimCount" to forceReclaimCount.get()
        )
    }

    /**
     * Destroy the pool
     */
    fun destroy() {
        // Cancelling the scope first stops the command processor and any staged load. A pending
        // file chooser gets null, each view is torn down, and clearing the instance makes the next
        // getInstance build a fresh pool.
        scope.cancel()
        pendingFilePathCallback?.onReceiveValue(null)
        pendingFilePathCallback = null
        pool.values.forEach { destroyWebView(it) }
        pool.clear()
        // With listeners null, later listener adds, removes and per-WebView notifications become
        // no-ops through the safe calls.
        listeners = null
        instance = null
    }

    // region - Command Processing (Actor Pattern)

    private fun startCommandProcessor() {
        // One coroutine reads the channel, so acquire and release commands never run at the same
        // time, and commands queued behind one wait until it finishes, including its retry delays.
        // The loop ends when the scope is cancelled.
        scope.launch {
            for (command in commandChannel) {
                when (command) {
                    is PoolCommand.Acquire -> processAcquire(command)
                    is PoolCommand.Release -> processRelease(command)
                }
            }
        }
    }

    /**
     * Bumping the generation drops any staged load, and clearing the game fields returns the view
     * to the idle set that processAcquire searches first. The page is not blanked here; the next
     * activation resets it. The notification and completion come after the lock is released.
     */
    private suspend fun processRelease(command: PoolCommand.Release) {
        poolMutex.withLock {
            // An unknown id is logged and its completion still finishes; return leaves both
            // withLock and the function.
            val webView = pool[command.webViewId] ?: run {
                Log.w(TAG, "release: ${command.webViewId.take(8)} not found")
                command.completion.complete(Unit)
                return
            }

            webView.loadGeneration++
            webView.state = WebViewState.IDLE
            webView.currentGameId = null
            webView.currentGameUrl = null
            webView.lastActiveTime = System.currentTimeMillis()  // update for LRU

            // Forced, so the block script runs even if the view was already marked as blocked.
            blockAudio(webView, true)  // force block audio on release

            // After this no view has unblocked audio until setActive is called again.
            if (activeWebViewId == command.webViewId) {
                activeWebViewId = null
            }
        }
        notifyStateChange(command.webViewId, "idle")
        command.completion.complete(Unit)
    }

    /**
     * Tries in order: an IDLE view; the least recently active busy view other than the current
     * active one; for CURRENT priority, any busy view; and finally three more looks for an IDLE
     * view. For example, with maxPoolSize 3, all views busy and one of them active, step 2 takes
     * the older of the other two. The deferred gets null when every step fails.
     */
    private suspend fun processAcquire(command: PoolCommand.Acquire) {
        acquireCount.incrementAndGet()

        // 1. Try to find an IDLE WebView (fast path)
        val idle = poolMutex.withLock {
            // Takes the first idle view in the map's iteration order, not the oldest.
            // activateWebView runs under the lock, so no other command can pick the same view.
            pool.values.find { it.state == WebViewState.IDLE }?.also { webView ->
                activateWebView(webView, command.gameId, command.gameUrl)
            }
        }
        if (idle != null) {
            notifyStateChange(idle.id, "active")
            command.completion.complete(idle)
            return
        }

        // 2. Force-reclaim LRU active WebView other than the current one
        val victim = poolMutex.withLock {
            // Only ACTIVE or LOADING views are candidates, so a view already RECYCLING is skipped.
            // The smallest lastActiveTime wins; between views last active at 1000 and 2000, the
            // one at 1000 is taken.
            pool.values
                .filter { it.state == WebViewState.ACTIVE || it.state == WebViewState.LOADING }
                .filter { it.id != activeWebViewId }  // only reclaim non-current WebViews
                .minByOrNull { it.lastActiveTime }
                ?.also {
                    forceReclaimCount.incrementAndGet()
                    // recycle = true takes the recycle path, which sends the old page a lifecycle
                    // destroy message before the view is reused.
                    activateWebView(it, command.gameId, command.gameUrl, recycle = true)
                }
        }
        if (victim != null) {
            notifyStateChange(victim.id, "active")
            command.completion.complete(victim)
            return
        }

        // 3. If CURRENT priority, reclaim own WebView (safety net)
        if (command.priority == AcquirePriority.CURRENT) {
            val myActive = poolMutex.withLock {
                pool.values.filter {
                    it.state == WebViewState.ACTIVE || it.state == WebViewState.LOADING
                }.minByOrNull { it.lastActiveTime }
                    ?.also {
                        forceReclaimCount.incrementAndGet()
                        activateWebView(it, command.gameId, command.gameUrl, recycle = true)
                    }
            }
            if (myActive != null) {
                notifyStateChange(myActive.id, "active")
                command.completion.complete(myActive)
                return
            }
        }

        // 4. Retry: another coroutine may have released an IDLE WebView
        delay(60)
        for (retry in 1..3) {
            val found = poolMutex.withLock {
                pool.values.find { it.state == WebViewState.IDLE }?.also { webView ->
                    activateWebView(webView, command.gameId, command.gameUrl)
                    Log.d(TAG, "[${command.gameId.take(8)}] retry#$retry found IDLE")
                }
            }
            if (found != null) {
                notifyStateChange(found.id, "active")
                command.completion.complete(found)
                return
            }
            if (retry < 3) delay(60)
        }

        Log.e(TAG, "[${command.gameId.take(8)}] FAILED! No WebView available")
        // The null reaches the caller of acquire, unless that caller has already timed out.
        command.completion.complete(null)
    }

    /**
     * Called under poolMutex. The new generation makes loads staged for the previous game stop at
     * their checks. Resetting contentLoaded and hasMainFrameError keeps addNavigationListener from
     * replaying the previous game's finish or error. recycle selects the 32 ms path with a destroy
     * message; otherwise the 100 ms clear path runs.
     */
    private fun activateWebView(webView: PooledWebView, gameId: String, gameUrl: String, recycle: Boolean = false) {
        webView.loadGeneration++
        webView.state = WebViewState.ACTIVE
        webView.currentGameId = gameId
        webView.currentGameUrl = gameUrl
        webView.lastActiveTime = System.currentTimeMillis()
        webView.contentLoaded = false
        webView.hasMainFrameError = false

        if (recycle) {
            recycleAndLoad(webView, gameUrl)
        } else {
            clearAndLoad(webView, gameUrl)
        }
    }

    // endregion

    // region - WebView Creation

    private fun createWebView(): PooledWebView {
        // Must run on the main thread, since it constructs a WebView. The random UUID is the pool
        // key and the id that every callback below reports.
        val id = UUID.randomUUID().toString()
        val webView = WebView(context)

        val settings = webView.settings
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets games start audio without a tap; keeping background views quiet relies on the
            // block scripts.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows off, links and scripts that would open a new window load in
            // this same view.
            setSupportMultipleWindows(false)
            // Lets http subresources load inside https game pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            // Prevent font scaling from making games appear oversized
            textZoom = 100
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = WebView.OVER_SCROLL_NEVER
        webView.setBackgroundColor(Color.BLACK)

        // Disable longpress selection, disable longpress menu
        webView.isLongClickable = false
        // Consuming the long click stops the native selection and context menu;
        // DISABLE_SELECTION_SCRIPT does the same inside the page.
        webView.setOnLongClickListener { true }
        webView.isHapticFeedbackEnabled = false

        // The clients below capture this entry and its id, so their callbacks act on it even after
        // it leaves the pool.
        val pooledWebView = PooledWebView(id, webView, this)

        webView.webViewClient = object : WebViewClient() {
            // Runs for every navigation, including about:blank resets. Scripts are evaluated in
            // order: motion permission polyfill, audio flag, bridge, then the config's base
            // scripts, so base scripts can already call postToNative.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Make DeviceOrientationEvent/DeviceMotionEvent.requestPermission() resolve to 'granted'
                view?.evaluateJavascript(DEVICE_MOTION_PERMISSION_POLYFILL, null)
                // Inject audio blocker
                if (config.enableAudioBlocker) {
                    view?.evaluateJavascript(AUDIO_BLOCKER_SCRIPT, null)
                    val isBlocked = pooledWebView.isAudioBlocked
                    // Overrides the default true with the view's own flag; for example, the active
                    // view gets false.
                    view?.evaluateJavascript("window.__loopitAudioBlocked = $isBlocked;", null)
                }
                view?.evaluateJavascript(BRIDGE_SCRIPT, null)
                config.baseScripts.forEach { script ->
                    view?.evaluateJavascript(script, null)
                }
                notifyNavigation(id, "loadStart", mapOf("url" to (url ?: "")))
            }

            // Also fires for about:blank. The state and audio steps run for every page, but
            // showing the view, setting the loaded flag and reporting loadFinish happen only for
            // real URLs.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Ensure state is ACTIVE once the page has finished loading
                if (pooledWebView.state == WebViewState.LOADING) {
                    pooledWebView.state = WebViewState.ACTIVE
                }
                // Disable longpress selection and right-click menu
                view?.evaluateJavascript(DISABLE_SELECTION_SCRIPT, null)
                // Update audio blocker state based on current active state
                if (config.enableAudioBlocker) {
                    val isBlocked = pooledWebView.isAudioBlocked
                    // Re-applied here because setActive may have changed the flag while the page
                    // was loading.
                    view?.evaluateJavascript("window.__loopitAudioBlocked = $isBlocked;", null)

                    // Enforce state immediately
                    if (isBlocked) {
                        view?.evaluateJavascript("""
                            if (window.__LoopitMediaControl__ && typeof window.__LoopitMediaControl__.pauseAll === 'function') {
                                window.__LoopitMediaControl__.pauseAll();
                            }
                        """.trimIndent(), null)
                    } else {
                        // For active WebView, ensure audio is resumed
                        view?.evaluateJavascript("""
                            if (window.__LoopitMediaControl__) {
                                if (typeof window.__LoopitMediaControl__.resumeAll === 'function') {
                                    window.__LoopitMediaControl__.resumeAll();
                                }
                                if (typeof window.__LoopitMediaControl__.unmuteAll === 'function') {
                                    window.__LoopitMediaControl__.unmuteAll();
                                }
                            }
                        """.trimIndent(), null)
                    }
                }
                // Only forward page finish for business URLs, ignore blank/invalid URLs
                if (!url.isNullOrEmpty() && url != "about:blank") {
                    // Shows the view that clearAndLoad or recycleAndLoad hid. loadTime is measured
                    // from the timestamp set in loadGame; a start at 1000 and a finish at 1500
                    // give 500 ms.
                    view?.visibility = View.VISIBLE
                    val loadTime = System.currentTimeMillis() - pooledWebView.loadStartTime
                    pooledWebView.contentLoaded = true
                    pooledWebView.notifyLoadComplete(true)
                    notifyNavigation(id, "loadFinish", mapOf("url" to (url ?: ""), "loadTime" to loadTime))
                }
            }

            // Subresource errors are ignored. A main-frame failure shows the view so its error
            // page is visible, marks the error so a late navigation listener gets it replayed, and
            // reports loadError.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    view?.visibility = View.VISIBLE
                    // The owner still holds the WebView: it stays out of the idle set until released.
                    if (pooledWebView.state == WebViewState.LOADING) pooledWebView.state = WebViewState.ACTIVE
                    pooledWebView.hasMainFrameError = true
                    pooledWebView.notifyLoadComplete(false)
                    notifyNavigation(id, "loadError", mapOf(
                        "url" to (request.url?.toString() ?: ""),
                        "error" to (error?.description?.toString() ?: "Unknown error")
                    ))
                }
            }

            // Returning true tells WebView the app has handled the gone renderer. Listeners are
            // notified before the view is torn down, and preloadWebViews then refills the pool to
            // maxPoolSize.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                notifyNavigation(id, "renderProcessGone", mapOf("didCrash" to (detail?.didCrash() ?: false)))
                // The dead WebView is never handed out again: it leaves the pool and an idle one takes its place.
                pool.remove(id)
                destroyWebView(pooledWebView)
                preloadWebViews()
                return true
            }

            // Only main-frame HTTP errors are reported. The state is left as it is, and
            // onPageFinished still follows for the returned page.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request?.isForMainFrame == true) {
                    notifyNavigation(id, "httpError", mapOf(
                        "url" to (request.url?.toString() ?: ""),
                        "statusCode" to (errorResponse?.statusCode ?: 0),
                        "reasonPhrase" to (errorResponse?.reasonPhrase ?: "")
                    ))
                }
            }
        }

        // Handle JS permission requests (camera / microphone) from web games
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                handlePermissionRequest(request)
            }

            // The returned value tells WebView whether a chooser was started for this callback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                return handleFileChooser(filePathCallback, fileChooserParams)
            }

            // Reports any custom view as hidden at once, so fullscreen elements are never shown in
            // a separate view.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                callback?.onCustomViewHidden()
            }
        }

        // Third-party cookies are enabled separately for each WebView.
        cookieManager?.setAcceptThirdPartyCookies(webView, true)
        // The object that the bridge script posts to; the page reaches it by the name
        // NativeBridge.
        webView.addJavascriptInterface(WebViewBridge(id, this), "NativeBridge")
        // Evaluated once on the empty view; pages loaded later get the bridge again from
        // onPageStarted.
        webView.evaluateJavascript(BRIDGE_SCRIPT, null)

        return pooledWebView
    }

    // endregion

    // region - Permission Handling

    private fun handlePermissionRequest(request: PermissionRequest?) {
        // Maps capture resources to Android permissions. It grants everything requested when
        // nothing maps or when every mapped permission is held; otherwise it asks the host for the
        // missing ones only. For example, with camera held and microphone not, the requester gets
        // [RECORD_AUDIO], and a yes grants both resources.
        if (request == null) return

        val requiredPermissions = mutableSetOf<String>()
        if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            requiredPermissions.add(android.Manifest.permission.CAMERA)
        }
        if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            requiredPermissions.add(android.Manifest.permission.RECORD_AUDIO)
        }

        if (requiredPermissions.isEmpty()) {
            // Requests for other resource kinds are granted as asked, without any permission
            // check.
            request.grant(request.resources)
            return
        }

        val missingPermissions = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(context, it) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isEmpty()) {
            request.grant(request.resources)
            return
        }

        val requester = permissionRequester
        if (requester == null) {
            request.deny()
            return
        }

        // The requester may answer on any thread, so grant or deny is posted to the main thread.
        requester(missingPermissions.toTypedArray()) { granted ->
            mainHandler.post {
                if (granted) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }
    }

    /**
     * Returns false when no chooser was started, after answering the callback with null; otherwise
     * the callback is answered later from the requester's result.
     */
    private fun handleFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        if (filePathCallback == null) return false

        // With no host requester, the page's request is answered with null right away.
        val requester = fileChooserRequester ?: run {
            filePathCallback.onReceiveValue(null)
            return false
        }

        // A missing or throwing createIntent falls back to a generic picker for any type that
        // allows several files.
        val intent = try {
            fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        } catch (_: Exception) {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        // An earlier chooser still open is answered with null before the new callback takes its
        // place.
        pendingFilePathCallback?.onReceiveValue(null)
        pendingFilePathCallback = filePathCallback

        val request = FileChooserRequest(
            intent = intent,
            acceptTypes = fileChooserParams?.acceptTypes
                ?.mapNotNull { it?.trim()?.takeIf { v -> v.isNotEmpty() } }
                ?: emptyList(),
            allowMultiple = fileChooserParams?.mode ==
                WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
            captureEnabled = fileChooserParams?.isCaptureEnabled ?: false
        )

        // The requester's return value says whether it started; a thrown exception counts as not
        // started.
        return try {
            requester(request) { resultCode, data ->
                val filePaths =
                    (try {
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    } catch (_: Exception) {
                        null
                    }) ?: extractUrisFromResult(resultCode, data)

                mainHandler.post {
                    // A result for a chooser that has since been replaced or already answered is
                    // dropped, so each callback is answered at most once.
                    if (pendingFilePathCallback !== filePathCallback) {
                        return@post
                    }

                    filePathCallback.onReceiveValue(filePaths)
                    pendingFilePathCallback = null
                }
            }
        } catch (_: Exception) {
            false
        }.also { started ->
            if (!started && pendingFilePathCallback === filePathCallback) {
                filePathCallback.onReceiveValue(null)
                pendingFilePathCallback = null
            }
        }
    }

    /**
     * A result code other than OK gives null. A single data URI takes precedence over clipData.
     * Among clip items, those without a URI are skipped and an empty outcome gives null; three
     * items with one null URI give two.
     */
    private fun extractUrisFromResult(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK) {
            return null
        }

        data?.data?.let { return arrayOf(it) }

        data?.clipData?.let { clipData ->
            if (clipData.itemCount <= 0) {
                return null
            }

            return (0 until clipData.itemCount)
                .mapNotNull { clipData.getItemAt(it)?.uri }
                .takeIf { it.isNotEmpty() }
                ?.toTypedArray()
        }

        return null
    }

    // endregion

    // region - Helpers

    private fun destroyWebView(webView: PooledWebView) {
        // State and notification change on the calling thread. Teardown is posted to the main
        // thread: detach, stop, blank and clear history, with destroy following 300 ms later.
        // Callers remove the entry from the pool themselves.
        webView.state = WebViewState.DESTROYED
        notifyStateChange(webView.id, "destroyed")
        mainHandler.post {
            val parent = webView.webView.parent as? ViewGroup
            parent?.removeView(webView.webView)
            webView.webView.stopLoading()
            webView.webView.loadUrl("about:blank")
            webView.webView.clearHistory()
            mainHandler.postDelayed({
                webView.webView.destroy()
            }, 300)
        }
    }

    /**
     * Must run on the main thread. It creates maxPoolSize minus the current size, so max 3 with 1
     * present gives 2. A failed creation is logged and skipped, so the pool can stay short. The
     * size is checked again before each insert and extras are destroyed; a pool larger than a
     * lowered maxPoolSize is left as it is.
     */
    private fun preloadWebViews() {
        val toCreate = (config.maxPoolSize - pool.size).coerceAtLeast(0)
        if (toCreate > 0) {
            val newWebViews = mutableListOf<PooledWebView>()
            repeat(toCreate) {
                try {
                    newWebViews.add(createWebView())
                } catch (e: Exception) {
                    Log.e(TAG, "preload: createWebView failed, WebView may be unavailable", e)
                }
            }
            val overflowWebViews = mutableListOf<PooledWebView>()
            newWebViews.forEach { wv ->
                if (pool.size < config.maxPoolSize) {
                    pool[wv.id] = wv
                    Log.d(TAG, "preload: added ${wv.id.take(8)}, pool size=${pool.size}")
                } else {
                    overflowWebViews.add(wv)
                }
            }
            // Destroy preloads that no longer fit in the pool
            for (wv in overflowWebViews) {
                destroyWebView(wv)
            }
        }
    }

    /**
     * Called under poolMutex from the staged coroutines. State and timestamp change at once, while
     * the cookie writes and loadUrl are posted to the main thread.
     */
    internal fun loadGame(pooledWebView: PooledWebView, url: String) {
        pooledWebView.loadStartTime = System.currentTimeMillis()
        pooledWebView.state = WebViewState.LOADING

        mainHandler.post {
            val uri = Uri.parse(url)
            val scheme = uri.scheme
            val host = uri.host

            config.cookieHeader?.let { cookieHeader ->
                if (cookieHeader.isNotEmpty()) {
                    val cookieUrl = if (scheme.isNullOrEmpty() || host.isNullOrEmpty()) {
                        url
                    } else {
                        "$scheme://$host/"
                    }
                    // Recorded so that updateCookieHeader can expire these cookies later.
                    cookieUrls.add(cookieUrl)
                    // "a=1; b = 2; =x; c" sets a=1 and b=2; pairs with an empty name or no '=' are
                    // skipped.
                    cookieHeader.split(";").forEach { rawPair ->
                        val pair = rawPair.trim()
                        val index = pair.indexOf('=')
                        if (index > 0) {
                            val name = pair.substring(0, index).trim()
                            val value = pair.substring(index + 1).trim()
                            if (name.isNotEmpty()) {
                                cookieManager?.setCookie(cookieUrl, "$name=$value")
                            }
                        }
                    }
                    cookieManager?.flush()
                }
            }

            val headers = mutableMapOf<String, String>()
            if (!scheme.isNullOrEmpty() && !host.isNullOrEmpty()) {
                val port = uri.port
                headers["Origin"] = if (
                    port == -1 ||
                    (scheme == "https" && port == 443) ||
                    (scheme == "http" && port == 80)
                ) {
                    "$scheme://$host"
                } else {
                    "$scheme://$host:$port"
                }
            }

            pooledWebView.webView.loadUrl(url, headers)
        }
    }

    /**
     * Posted to the main thread: stops the current load, blanks the page so the old game stops
     * running, and clears back history.
     */
    private fun resetForReuse(webView: PooledWebView) {
        mainHandler.post {
            webView.webView.stopLoading()
            webView.webView.loadUrl("about:blank")
            webView.webView.clearHistory()
        }
    }

    /**
     * Hides and blanks the view, then after 100 ms loads the URL only if the generation is
     * unchanged and the view is still ACTIVE. The first check avoids taking the lock; the second,
     * under the lock, catches a release or a new activation in between. For example, a release at
     * 50 ms bumps the generation, and nothing loads.
     */
    private fun clearAndLoad(webView: PooledWebView, url: String) {
        val generation = webView.loadGeneration
        mainHandler.post {
            // onPageFinished or a main-frame error shows the view again.
            webView.webView.visibility = View.INVISIBLE
        }
        resetForReuse(webView)
        scope.launch {
            delay(100)
            if (webView.loadGeneration != generation) {
                return@launch
            }

            poolMutex.withLock {
                if (webView.loadGeneration != generation || webView.state != WebViewState.ACTIVE) {
                    return@withLock
                }

                loadGame(webView, url)
            }
        }
    }

    /**
     * Marks the view RECYCLING, hides it and tells the old page lifecycle destroy, then after 32
     * ms loads only if the generation is unchanged and the view is still RECYCLING.
     */
    private fun recycleAndLoad(webView: PooledWebView, url: String) {
        val generation = webView.loadGeneration
        webView.state = WebViewState.RECYCLING

        // Hide immediately
        mainHandler.post {
            webView.webView.visibility = View.INVISIBLE
        }

        sendMessage(webView.id, "lifecycle", mapOf("event" to "destroy"))

        // The reset is posted from inside a main-thread post, so it runs after work already queued
        // on the main thread when this post runs.
        mainHandler.post {
            resetForReuse(webView)
        }

        scope.launch {
            delay(32)
            if (webView.loadGeneration != generation) {
                return@launch
            }

            poolMutex.withLock {
                if (webView.loadGeneration != generation || webView.state != WebViewState.RECYCLING) {
                    return@withLock
                }

                loadGame(webView, url)
            }
        }
    }

    /**
     * Audio Blockers
     */
    private fun blockAudio(webView: PooledWebView, force: Boolean = false) {
        // Skipped when the view is already blocked, unless forced. The flag is set before the
        // script so that page start and finish on a loading page pick up the blocked state.
        if (!force && webView.isAudioBlocked) {
            return
        }

        webView.isAudioBlocked = true
        webView.injectScript(blockAudioScript)
    }

    /**
     * Pause all audio from Kotlin
     */
    fun pauseAllAudio(force: Boolean = true) {
        // Forced by default, so the block script runs again on every view. Clearing the active id
        // means a later setActive with the same id counts as a change and unblocks that view
        // again.
        mainHandler.post {
            pool.values.forEach {
                blockAudio(it, force)
            }
            activeWebViewId = null
            // Abandon audio focus to let other apps take over
            audioManager.abandonAudioFocus(null)
            Log.d(TAG, "pauseAllAudio: blocked audio on all WebViews (lifecycle)")
        }
    }

    /**
     * An already unblocked view only gets the post scripts. Otherwise the flag clears and the page
     * resumes through its media control object, or element by element using loopitWasPlaying, so
     * only media that was playing restarts; post scripts always run last.
     */
    private fun unblockAudio(webView: PooledWebView, postScripts: List<String> = emptyList()) {
        if (!webView.isAudioBlocked) {
            postScripts.forEach { webView.injectScript(it) }
            return
        }

        webView.isAudioBlocked = false
        webView.injectScript("""
            (function() {
                window.__loopitAudioBlocked = false;
                if (window.__LoopitMediaControl__) {
                    if (typeof window.__LoopitMediaControl__.resumeAll === 'function') {
                        window.__LoopitMediaControl__.resumeAll();
                    }
                    if (typeof window.__LoopitMediaControl__.unmuteAll === 'function') {
                        window.__LoopitMediaControl__.unmuteAll();
                    }
                } else {
                    document.querySelectorAll('audio, video').forEach(function(el) {
                        try { el.muted = false; } catch (e) {}
                        try {
                            if (el.dataset.loopitWasPlaying === '1' && typeof el.play === 'function') {
                                var p = el.play();
                                if (p && typeof p.catch === 'function') { p.catch(function(){}); }
                            }
                        } catch (e) {}
                        try { delete el.dataset.loopitWasPlaying; } catch (e) {}
                    });
                }
                if (window.__LoopitCameraControl__ && typeof window.__LoopitCameraControl__.restartAll === 'function') {
                    window.__LoopitCameraControl__.restartAll();
                }
                window.dispatchEvent(new CustomEvent('nativeAudioResume'));
            })();
        """.trimIndent())
        postScripts.forEach { webView.injectScript(it) }
    }

    /**
     * The global listener gets the state names idle, active and destroyed.
     */
    private fun notifyStateChange(webViewId: String, state: String) {
        messageListener?.onStateChange(webViewId, state)
    }

    /**
     * Keeps the last finish or error per view for addNavigationListener to replay; loadStart,
     * httpError and renderProcessGone are not kept.
     */
    private fun notifyNavigation(webViewId: String, event: String, payload: Map<String, Any>) {
        if (event == "loadFinish" || event == "loadError") pool[webViewId]?.lastLoadEvent = event to payload
        messageListener?.onNavigationEvent(webViewId, event, payload)
        listeners?.navigationListener(webViewId)?.invoke(event, payload)
    }

    internal fun onBridgeMessage(webViewId: String, type: String, payload: Map<String, Any?>) {
        // The global listener is called directly on the thread that called in.
        messageListener?.onMessage(webViewId, type, payload)
        // The bridge calls in on the JavaScript thread; per-WebView listeners run on the main thread.
        listeners?.messageListener(webViewId)?.let { mainHandler.post { it(type, payload) } }
    }

    // endregion

    // region - Feed support (expo.modules.nativefeed)

    val cookieHeader: String? get() = config.cookieHeader
    /** The URLs that loadGame wrote the header's cookies for; touched on the main thread only. */
    private val cookieUrls = mutableSetOf<String>()

    /** Sets the session cookie for later loads and tells the lifecycle listeners when it changed. */
    fun updateCookieHeader(cookieHeader: String?) {
        // An unchanged header returns early. config changes right away, while expiring cookies is
        // posted to the main thread, where cookieUrls is used.
        val old = config.cookieHeader
        if (old == cookieHeader) return
        config = config.copy(cookieHeader = cookieHeader)
        mainHandler.post {
            // The cookies written from the old header leave with it, so reloaded games run without that session.
            val names = old?.split(";")?.map { it.substringBefore('=', "").trim() }?.filter { it.isNotEmpty() } ?: emptyList()
            // Every recorded URL gets every old cookie name with Max-Age=0; the old header "a=1;
            // b=2" with two recorded URLs makes four writes. cookieUrls is not cleared.
            cookieUrls.forEach { url -> names.forEach { cookieManager?.setCookie(url, "$it=; Max-Age=0") } }
            cookieManager?.flush()
            // Lifecycle listeners run on the main thread, after the old cookies were expired.
            lifecycleListeners.forEach { it.onPoolCookieChanged() }
        }
    }

    /** Preloads the pool with the current config when nobody has configured it yet. */
    fun ensureConfigured() {
        // Runs only when the pool is empty; a pool that is even partly filled is left alone.
        if (pool.isEmpty()) configure(config)
    }

    fun getWebViewForAttachment(webViewId: String): WebView? = pool[webViewId]?.webView

    /**
     * addIfAbsent keeps the same listener only once.
     */
    fun addLifecycleListener(listener: PoolLifecycleListener) { lifecycleListeners.addIfAbsent(listener) }
    fun removeLifecycleListener(listener: PoolLifecycleListener) { lifecycleListeners.remove(listener) }
    fun hasLifecycleListeners(): Boolean = lifecycleListeners.isNotEmpty()
    /**
     * Listeners run synchronously on the caller's thread.
     */
    fun notifyHostPause() { lifecycleListeners.forEach { it.onPoolHostPause() } }
    fun notifyHostResume() { lifecycleListeners.forEach { it.onPoolHostResume() } }

    /**
     * One listener per WebView; adding again replaces it. When the current page already finished
     * or failed, the listener gets that event next, as if it had come after the add.
     */
    fun addNavigationListener(webViewId: String, listener: (String, Map<String, Any>) -> Unit) {
        listeners?.navigation?.put(webViewId, listener)
        val pooled = pool[webViewId] ?: return
        // Replays only when the stored event belongs to the current load. activateWebView clears
        // both flags, so a finish left over from the previous game is not replayed.
        val last = pooled.lastLoadEvent?.takeIf { pooled.contentLoaded || pooled.hasMainFrameError } ?: return
        // Posted, and skipped if the listener was replaced or removed before the post runs.
        mainHandler.post { if (listeners?.navigationListener(webViewId) === listener) listener(last.first, last.second) }
    }
    fun removeNavigationListener(webViewId: String) { listeners?.navigation?.remove(webViewId) }
    fun addMessageListener(webViewId: String, listener: (String, Map<String, Any?>) -> Unit) {
        listeners?.message?.put(webViewId, listener)
    }
    fun removeMessageListener(webViewId: String) { listeners?.message?.remove(webViewId) }

    /** Answers a page's bridge request: the page gets a `nativeBridgeResponse` event whose detail is the payload string. */
    fun sendBridgeResponse(webViewId: String, payload: String) {
        // JSONObject.quote turns the payload into a quoted and escaped JavaScript string literal,
        // so the page receives the text itself, not a parsed object.
        injectScript(webViewId, "window.dispatchEvent(new CustomEvent('nativeBridgeResponse', { detail: ${JSONObject.quote(payload)} }));")
    }

    /** Short log tag: the id's first 8 characters and the owner tag, if any. */
    fun wvTag(webViewId: String): String {
        val owner = pool[webViewId]?.ownerTag
        return if (owner.isNullOrEmpty()) "wv=${webViewId.take(8)}" else "wv=${webViewId.take(8)}[$owner]"
    }

    // endregion
}
