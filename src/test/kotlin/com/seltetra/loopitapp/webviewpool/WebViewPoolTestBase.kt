/*
 * Sets up the pool tests: each test boots the app's MainActivity under Robolectric, takes the
 * React context from it and reaches the pool singleton through that context. Tests call the
 * registered WebViewPoolModule by method name as JS would and get PromiseImpl objects back, whose
 * value or code they read after advancing the main looper with idle. After each test the pool is
 * destroyed and the looper runs on.
 */
package com.seltetra.loopitapp.webviewpool

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.seltetra.loopitappcn.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Boots the app (MainApplication + MainActivity) and calls the registered WebViewPoolModule as JS would. */
abstract class WebViewPoolTestBase {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var ctx: ReactApplicationContext
    val pool: WebViewPool get() = WebViewPool.getInstance(ctx)

    @Before fun boot() {
        // setup takes the activity through create, start and resume, so the app's React context
        // exists before the first call.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        ctx = activity.reactApplicationContext
        idle()
    }

    @After fun shutDown() {
        pool.destroy()
        // Runs 500 ms of looper time after destroying the pool, so delayed work it left runs here
        // rather than in the next test.
        idle(500)
    }

    /**
     * Advances the paused main looper by ms and runs every task due by then; with 0 it runs only
     * what is due now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun call(method: String, vararg args: Any?): PromiseImpl? = ctx.callMethod("WebViewPoolModule", method, *args)
    /**
     * cookieHeader is sent only when given, so a null cookie leaves the key out of the config.
     */
    fun configure(size: Int, cookie: String? = null) {
        call("configure", if (cookie == null) mapOf("maxPoolSize" to size) else mapOf("maxPoolSize" to size, "cookieHeader" to cookie))
        idle()
    }
    /** acquire as JS calls it, then lets the pool's load steps run. */
    fun acquire(url: String, game: String, priority: String = "preload", waitMs: Long = 400): PromiseImpl =
        call("acquire", url, game, priority, "owner")!!.also { idle(waitMs) }
    /**
     * acquire resolves with a map whose webViewId names the pooled WebView.
     */
    fun idOf(p: PromiseImpl) = (p.value as ReadableMap).getString("webViewId")!!
    /**
     * Fails with a null error if the pool no longer holds the id.
     */
    fun wv(id: String): WebView = pool.getWebView(id)!!.webView
    fun events(name: String) = ctx.deviceEvents(name).map { it.data as ReadableMap }
    /**
     * activeWebViewId is the only string stat; every other key is read as an int.
     */
    fun stat(key: String) = (call("getStats")!!.value as ReadableMap).let { if (key == "activeWebViewId") it.getString(key) else it.getInt(key) }
}

/** A page's main-frame request for [url], and a load error with [description], as a WebView hands them to its client. */
fun mainFrame(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun loadError(description: String) = object : WebResourceError() {
    override fun getErrorCode() = -2
    override fun getDescription() = description
}
