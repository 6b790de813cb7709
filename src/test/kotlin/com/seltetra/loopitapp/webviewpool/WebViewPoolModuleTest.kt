/*
 * Drives the registered WebViewPoolModule through its JS-facing methods and checks the WebViews it
 * changes and the device events it sends. Configure sizes the pool, and acquire loads the game URL
 * and reports the WebView active. Page client callbacks and bridge messages turn into navigation
 * and message events. setActive, injectScript, sendMessage, release and reload act on the WebView
 * named by id. A paused host defers setActive, and captureWebView freezes the page before it
 * captures.
 */
package com.seltetra.loopitapp.webviewpool

import android.webkit.WebResourceResponse
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewPoolModuleTest : WebViewPoolTestBase() {

    @Test fun registeredModuleConfiguresAcquiresAndForwardsThePage() {
        assertTrue(ctx.getNativeModule("WebViewPoolModule") is expo.modules.nativefeed.core.WebViewPoolModule)
        // The base script is evaluated when a page starts, which is checked after onPageStarted
        // below.
        call("configure", mapOf("maxPoolSize" to 2, "baseScripts" to listOf("window.base = 1")))
        idle()
        // Configuring creates both WebViews at once: totalCount is 2 before any acquire.
        assertEquals(2, stat("totalCount"))
        val url = "https://game.example.com/play?id=7"
        val p = acquire(url, "game-1", "current")
        assertEquals(true, (p.value as ReadableMap).getBoolean("success"))
        val id = idOf(p)
        // The shadow records the last loaded URL, the last evaluated script and the registered
        // clients, which the checks below read.
        val web = shadowOf(wv(id))
        assertEquals(url, web.lastLoadedUrl)
        assertEquals("active", events("onWebViewStateChange").last().getString("state"))

        val client = web.webViewClient
        client.onPageStarted(wv(id), url, null)
        assertEquals("window.base = 1", web.lastEvaluatedJavascript)
        client.onPageFinished(wv(id), url)
        (web.getJavascriptInterface("NativeBridge") as WebViewBridge)
            .postMessage("""{"type":"score","payload":{"points":3,"meta":{"x":null}}}""")
        client.onReceivedHttpError(wv(id), mainFrame(url), WebResourceResponse("text/html", "utf-8", 503, "Busy", null, null))
        client.onReceivedError(wv(id), mainFrame(url), loadError("net::ERR_NAME_NOT_RESOLVED"))
        // Each client call yields one navigation event in call order, while the bridge message
        // comes as a separate onWebViewMessage event.
        val nav = events("onWebViewNavigation").map { it.getString("event") to it.getMap("payload")!! }
        assertEquals(listOf("loadStart", "loadFinish", "httpError", "loadError"), nav.map { it.first })
        assertTrue(nav[1].second.hasKey("loadTime"))
        assertEquals(503, nav[2].second.getInt("statusCode"))
        assertEquals("net::ERR_NAME_NOT_RESOLVED", nav[3].second.getString("error"))
        val msg = events("onWebViewMessage").single()
        assertEquals("score", msg.getString("type"))
        assertEquals(3, msg.getMap("payload")!!.getInt("points"))
    }

    @Test fun setActiveInjectMessageStatsReleaseAndReload() {
        configure(2)
        val a = idOf(acquire("https://a.example.com/", "ga"))
        val b = idOf(acquire("https://b.example.com/", "gb"))
        // setActive runs the given scripts on the new active WebView and sends a nativeAudioPause
        // call to the other one.
        call("setActive", a, listOf("thaw()"))
        idle()
        assertEquals("thaw()", shadowOf(wv(a)).lastEvaluatedJavascript)
        assertTrue(shadowOf(wv(b)).lastEvaluatedJavascript.contains("nativeAudioPause"))
        assertEquals(a, stat("activeWebViewId"))

        // The injectScript promise stays open until the WebView's evaluate callback fires; firing
        // it by hand with "2" resolves the promise with that string.
        val r = call("injectScript", a, "1 + 1")!!
        idle()
        shadowOf(wv(a)).lastEvaluatedJavascriptCallback.onReceiveValue("2")
        assertEquals("2", r.value)
        // The payload, null included, is serialized as JSON into the detail of a nativeMessage
        // CustomEvent, which begins with the message type.
        call("sendMessage", b, "hello", mapOf("n" to 1, "x" to null))
        idle()
        assertTrue(shadowOf(wv(b)).lastEvaluatedJavascript.contains("new CustomEvent('nativeMessage', { detail: {\"type\":\"hello\""))
        assertTrue(shadowOf(wv(b)).lastEvaluatedJavascript.contains("\"x\":null"))
        assertEquals(2, stat("occupiedCount"))
        assertEquals(true, call("isValidWebViewId", b)!!.value)
        assertEquals(false, call("isValidWebViewId", "nope")!!.value)

        // Release returns b to idle rather than removing it: occupied drops to 1, idle rises to 1,
        // and an idle state event names b.
        call("release", b)
        idle()
        assertEquals(1, stat("occupiedCount"))
        assertEquals(1, stat("idleCount"))
        assertEquals(b to "idle", events("onWebViewStateChange").last().let { it.getString("webViewId") to it.getString("state") })

        shadowOf(wv(a)).webViewClient.onPageFinished(wv(a), "https://a.example.com/")
        // With the page finished, reload first loads about:blank and then, within 200 ms, the game
        // URL again.
        call("reload", a)
        idle()
        assertEquals("about:blank", shadowOf(wv(a)).lastLoadedUrl)
        idle(200)
        assertEquals("https://a.example.com/", shadowOf(wv(a)).lastLoadedUrl)
        WebViewPoolModule(ctx).sendMessage(a, "hi", Arguments.makeNativeMap(mapOf("y" to null))) // the unregistered module too
        idle()
        assertTrue(shadowOf(wv(a)).lastEvaluatedJavascript.contains("{\"type\":\"hi\",\"payload\":{\"y\":null}}"))
    }

    @Test fun hostPauseDefersSetActiveUntilResume() {
        configure(1)
        val a = idOf(acquire("https://a.example.com/", "ga"))
        controller.pause()
        idle()
        // While the host is paused, setActive leaves activeWebViewId empty; resuming the activity
        // applies the deferred call.
        call("setActive", a, null)
        idle()
        assertEquals("", stat("activeWebViewId"))
        controller.resume()
        idle()
        assertEquals(a, stat("activeWebViewId"))
    }

    @Test fun captureWebViewFreezesThePageFirst() {
        configure(1)
        val id = idOf(acquire("https://a.example.com/", "ga"))
        // Capturing by pool id first injects a freeze script that waits for a freeze_ready reply;
        // that reply is posted through the bridge by hand below.
        val p = call("captureWebView", id, mapOf<String, Any>())!!
        idle()
        assertTrue(shadowOf(wv(id)).lastEvaluatedJavascript.contains("type: 'freeze_ready'"))
        (shadowOf(wv(id)).getJavascriptInterface("NativeBridge") as WebViewBridge)
            .postMessage("""{"type":"freeze_ready","payload":{"overlays":0}}""")
        idle(100)
        // Robolectric's WebView has neither size nor picture, so the capture after the freeze fails and the page is unfrozen.
        assertEquals("CAPTURE_FAILED", p.code)
        assertTrue(shadowOf(wv(id)).lastEvaluatedJavascript.contains("__loopit_frozen_overlay__"))
        // An id not in the pool rejects with NO_WEBVIEW without the looper having to run.
        assertEquals("NO_WEBVIEW", call("captureWebView", "nope", mapOf<String, Any>())!!.code)
    }
}
