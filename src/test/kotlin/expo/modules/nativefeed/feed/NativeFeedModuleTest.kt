/*
 * Drives the NativeFeed module's functions against the WebView pool that FeedTestBase boots, in
 * one long scenario on a three-item feed. Each call is checked either against the pool's state
 * (cookie header, load generation, active WebView) or against the last JavaScript evaluated in a
 * WebView, read through lastJs. The second half registers listeners with startObserving and checks
 * the bridge, navigation and lifecycle events in app.moduleEvents. It then calls stopObserving and
 * checks that no more events arrive.
 */
package expo.modules.nativefeed.feed

import com.seltetra.loopitapp.webviewpool.WebViewBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeFeedModuleTest : FeedTestBase() {

  /**
   * The bridge object the pool registers on each WebView under the name NativeBridge; posting to
   * it is what page script would do.
   */
  private fun bridge(id: String) = shadowOf(wv(id)).getJavascriptInterface("NativeBridge") as WebViewBridge

  @Test fun moduleFunctionsReachThePoolAndItsEventsFlowWhileJsObserves() {
    val v = feedView(3)
    val a = slot(v, 0)!!
    feed.call("pushBridgeEvent", "early()")
    assertNotEquals("early()", lastJs(a)) // nothing active yet: dropped
    finishLoad(a)
    idle()
    // Finishing the load activates page 0 and makes it the audio controller's active WebView.
    assertEquals(a, pool.audioController.getActiveWebViewId())

    val gen = generation(a)
    // The header is trimmed; because it changes after the first bind, the pages reload and the
    // generation rises.
    feed.call("setCookieHeader", "  sid=1  ")
    idle()
    assertEquals("sid=1", pool.cookieHeader)
    assertTrue(generation(a) > gen) // the feed's first bind is done, so its pages reload
    // A header of whitespace only clears it, just like clearCookieHeader.
    feed.call("setCookieHeader", "   ")
    assertNull(pool.cookieHeader)
    feed.call("setCookieHeader", "sid=2")
    feed.call("clearCookieHeader")
    assertNull(pool.cookieHeader)

    feed.call("sendBridgeResponse", a, """{"ok":1}""")
    assertTrue(lastJs(a)!!.contains("nativeBridgeResponse"))
    feed.call("pushBridgeEvent", "push()")
    assertEquals("push()", lastJs(a))
    feed.call("injectIntoActiveWebView", "inject()")
    assertEquals("inject()", lastJs(a))

    // An empty id returns false.
    assertEquals(false, feed.call("reloadByWebViewId", "", null))
    val g2 = generation(a)
    assertEquals(true, feed.call("reloadByWebViewId", a, null))
    idle()
    // One reload raises the generation by exactly one.
    assertEquals(g2 + 1, generation(a))

    feed.startObserving()
    feed.startObserving() // JS adds another module listener
    bridge(a).postMessage("""{"type":"score","payload":{"n":1}}""")
    finishLoad(a)
    feed.callView(v, "scrollToIndex", 2, true) // releases page 0's slot, acquires page 3's
    idle(1000)
    val seen = app.moduleEvents.filter { it.module == "NativeFeed" }
    val msg = seen.single { it.name == "onBridgeMessage" }.body!!
    // The payload JSON arrives parsed into a map.
    assertEquals(listOf(a, "score", mapOf("n" to 1)), listOf(msg["webViewId"], msg["type"], msg["payload"]))
    assertEquals("loadFinish", seen.first { it.name == "onNavigationEvent" }.body!!["event"])
    // Scrolling moves the lifecycle through at least idle and active.
    assertEquals(setOf("idle", "active"), seen.filter { it.name == "onLifecycleEvent" }.map { it.body!!["event"] }.toSet())

    feed.stopObserving()
    val count = app.moduleEvents.size
    bridge(slot(v, 2)!!).postMessage("""{"type":"score","payload":{}}""")
    finishLoad(slot(v, 2)!!)
    idle()
    // Although startObserving ran twice, a single stopObserving ends delivery of every event.
    assertEquals(count, app.moduleEvents.size)
  }
}
