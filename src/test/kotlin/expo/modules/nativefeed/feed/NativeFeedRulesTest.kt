/*
 * Checks the feed's rules end to end on FeedTestBase's feed views. It covers which pages hold pool
 * slots as the current page moves, and how flings and jumps settle and raise onPageChanged and
 * onEndReached. It also covers when a page becomes active and which thaw script reaches it, and
 * how likes, load errors, cookie changes, lost renderers and gesture exclusion rects behave. The
 * tests step time with idle(ms) so delayed work such as retries and scroll settling runs at a
 * known point.
 */
package expo.modules.nativefeed.feed

import com.seltetra.loopitapp.webviewpool.loadError
import com.seltetra.loopitapp.webviewpool.mainFrame
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.webkit.RenderProcessGoneDetail
import com.facebook.react.bridge.ReadableMap
import com.seltetra.loopitapp.webviewpool.WebViewBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeFeedRulesTest : FeedTestBase() {

  /**
   * Indexes among the first five pages whose slot holds a WebView.
   */
  private fun held(v: NativeFeedView) = (0 until 5).filter { slot(v, it) != null }
  /**
   * Posts the bridgeReady message a page would send, then gives 200 ms for what follows it.
   */
  private fun bridgeReady(id: String) {
    (shadowOf(wv(id)).getJavascriptInterface("NativeBridge") as WebViewBridge).postMessage("""{"type":"bridgeReady"}""")
    idle(200)
  }

  @Test fun slotWindowFollowsThePageAndIsReconciledAgainAfterAnEviction() {
    val v = feedView(5)
    // At the start only the current page and the next one hold slots.
    assertEquals(listOf(0, 1), held(v))
    val a = slot(v, 0)!!
    val b = slot(v, 1)!!
    finishLoad(a) // page 0 is the pool's active WebView, which is never reclaimed
    idle()
    Thread.sleep(5) // the pool reclaims the least recently used: b, not the outside owner's
    val other = ctx.callMethod("WebViewPoolModule", "acquire", "https://other.example.com/x", "x", "preload", "other")!!
    idle(400)
    // c is the WebView id the outside owner received.
    val c = (other.value as ReadableMap).getString("webViewId")

    feed.callView(v, "scrollToIndex", 1, true)
    idle(1000)
    // Page 2's acquire took b from page 1; the feed reconciled again and page 1 got the last one.
    assertEquals(listOf(a, c, b), listOf(slot(v, 0), slot(v, 1), slot(v, 2)))

    feed.callView(v, "scrollToIndex", 4, true)
    idle(1000)
    // After the jump only pages 3 and 4 hold slots; the earlier ones have been released.
    assertEquals(listOf(3, 4), held(v))
    assertEquals(4, events(v, "onPageChanged").last()["index"])
  }

  @Test fun aFlingSettlesOnePageAndTheLastPageAsksForMore() {
    val v = feedView(5)
    // A 300 px drag in 50 ms moves exactly one page and raises no end-reached event.
    swipeUp(v, 300)
    assertEquals(listOf(mapOf("index" to 1, "projectId" to "p1")), events(v, "onPageChanged"))
    assertTrue(events(v, "onEndReached").isEmpty())
    feed.callView(v, "scrollToIndex", 4, true)
    idle(1000)
    // Reaching the last page fires onEndReached once.
    assertEquals(1, events(v, "onEndReached").size)
    swipeUp(v, 300) // nothing below the last page: it settles where it was
    assertEquals(2, events(v, "onPageChanged").size)
    // The swipe on the last page fires onEndReached again but causes no page change.
    assertEquals(2, events(v, "onEndReached").size)
    // The last page ends snapped fully into view.
    assertEquals(0, page(v, 4).top)
  }

  @Test fun activationWaitsForReadyAndTheLateThawIsReplayedOnce() {
    val v = feedView(3)
    val a = slot(v, 0)!!
    assertTrue(events(v, "onCellLifecycle").isEmpty()) // INIT: activation deferred
    assertNull(pool.audioController.getActiveWebViewId())
    finishLoad(a)
    idle()
    // After the load, the cell passes through ready to active.
    assertEquals(setOf("ready", "active"), events(v, "onCellLifecycle").map { it["state"] }.toSet())
    assertEquals(a, pool.audioController.getActiveWebViewId())

    feed.call("injectIntoActiveWebView", "marker()")
    bridgeReady(a)
    // The first bridgeReady replays the thaw after the marker, so thaw() is the last evaluated
    // script.
    assertEquals("thaw()", lastJs(a))
    feed.call("injectIntoActiveWebView", "marker()")
    bridgeReady(a)
    // A second bridgeReady does not replay the thaw, so the marker injected in between stays last.
    assertEquals("marker()", lastJs(a))
    // Each bridgeReady is passed on as one onCellMessage.
    assertEquals(2, events(v, "onCellMessage").size)
  }

  @Test fun aLikeToggleIsKeptAcrossSetItems() {
    val v = feedView(3)
    // Clicks the child at index 4 of page 0's action area, which raises onLikeTap below.
    page(v, 0).let { p -> (0 until p.childCount).map { p.getChildAt(it) }.filterIsInstance<ActionAreaView>().single() }
      .getChildAt(4).performClick()
    feed.callView(v, "setFeedData", items(3), 0) // the server's list still has the old state
    feed.callView(v, "appendFeedItems", items(1, from = 3))
    idle()
    // The local toggle survives both the reset and the append: liked, with a count of 2 + 1 = 3.
    assertEquals(true to 3, v.feedItems[0].let { it["cur_user_has_liked"] to it["like_count"] })
    assertEquals(mapOf("projectId" to "p0", "isLiked" to true), events(v, "onLikeTap").single())
    // onLike toggles back, restoring false and 2.
    v.onLike(0)
    assertEquals(false to 2, v.feedItems[0].let { it["cur_user_has_liked"] to it["like_count"] })
  }

  @Test fun aLoadErrorOnTheActivePageIsRetriedOnce() {
    val v = feedView(3)
    val a = slot(v, 0)!!
    finishLoad(a)
    val url = pool.getWebView(a)!!.currentGameUrl!!
    val request = mainFrame(url)
    val error = loadError("net::ERR_FAILED")
    val gen = generation(a)
    // A main-frame error on the active page raises both onCellLoadError and onFeedError.
    shadowOf(wv(a)).webViewClient.onReceivedError(wv(a), request, error)
    assertEquals(mapOf("index" to 0, "webViewId" to a, "error" to "net::ERR_FAILED"), events(v, "onCellLoadError").single())
    assertEquals(listOf("load_error", "g0", url), events(v, "onFeedError").single().let { listOf(it["errorType"], it["gameId"], it["url"]) })
    idle(1900)
    // No reload happens within 1.9 s.
    assertEquals(gen, generation(a))
    idle(400)
    // By 2.3 s the single retry has reloaded the page and left it loading.
    assertEquals(gen + 1, generation(a))
    assertEquals(com.seltetra.loopitapp.webviewpool.WebViewState.LOADING, pool.getWebView(a)!!.state)
    shadowOf(wv(a)).webViewClient.onReceivedError(wv(a), request, error)
    idle(3000)
    // A second error is reported but not retried, even after 3 s.
    assertEquals(gen + 1, generation(a))
    assertEquals(2, events(v, "onCellLoadError").size)
  }

  @Test fun aPageThatLoadedBeforeItsCellWasBoundBecomesActiveOnTheSwipe() {
    val v = feedView(3)
    val a = slot(v, 0)!!
    val b = slot(v, 1)!!
    finishLoad(a)
    finishLoad(b) // the preload finished in the background
    idle()
    swipeUp(v, 300)
    // Page 1 went from init to ready while off screen, then from ready to active on the swipe,
    // without waiting for a new load.
    assertEquals(listOf("ready" to "init", "active" to "ready"),
      events(v, "onCellLifecycle").filter { it["index"] == 1 }.map { it["state"] to it["previousState"] })
    assertEquals(b, pool.getStats()["activeWebViewId"])
    // Activation sends the thaw script to the newly active page.
    assertEquals("thaw()", lastJs(b))
  }

  @Test fun aJumpWithoutAnimationSettlesOnTheNewPage() {
    // Four items starting at page 3; the jump without animation goes back to page 0.
    val v = feedView(4, start = 3)
    feed.callView(v, "scrollToIndex", 0, false)
    idle(400)
    // Exactly one page change, and it goes to the target.
    assertEquals(mapOf("index" to 0, "projectId" to "p0"), events(v, "onPageChanged").single())
    // The slot window moves with the jump.
    assertEquals(listOf(0, 1), held(v))
    finishLoad(slot(v, 0)!!)
    idle()
    assertEquals(slot(v, 0), pool.getStats()["activeWebViewId"])
  }

  @Test fun aFeedTakenOffTheScreenLeavesTheWindowsLayoutsUntilItIsBack() {
    val v = feedView(2)
    // While attached, the feed sets two gesture exclusion rects.
    assertEquals(2, v.systemGestureExclusionRects.size)
    (v.parent as ViewGroup).removeView(v)
    // Cleared by hand; a global layout while detached must not set them again.
    v.systemGestureExclusionRects = emptyList()
    activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
    assertTrue(v.systemGestureExclusionRects.isEmpty())
    activity.addContentView(v, FrameLayout.LayoutParams(-1, -1))
    idle()
    // Reattaching and idling set the rects again.
    assertEquals(2, v.systemGestureExclusionRects.size)
  }

  @Test fun aNewOrClearedCookieHeaderTakesTheOldSessionOutOfTheGames() {
    // Cookies for the games' origin, or empty when there are none.
    val cookies = { CookieManager.getInstance().getCookie("https://games.example.com/") ?: "" }
    feed.call("setCookieHeader", " token=abc123 ")
    val v = feedView(2)
    // The trimmed header is written as a cookie for the games' origin.
    assertEquals("token=abc123", cookies())
    finishLoad(slot(v, 0)!!)
    feed.call("setCookieHeader", "sid=s2")
    idle(400)
    assertFalse("abc123" in cookies())
    assertTrue("sid=s2" in cookies()) // the games were reloaded with the new header
    feed.call("clearCookieHeader")
    idle(400)
    // Clearing the header also removes the session cookie.
    assertFalse("s2" in cookies())
  }

  @Test fun aLostRendererIsReportedAndItsWebViewReplaced() {
    val v = feedView(3)
    val a = slot(v, 0)!!
    finishLoad(a)
    // A renderer loss reported as a crash.
    val gone = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    // Returning true tells WebView the loss was handled.
    assertTrue(shadowOf(wv(a)).webViewClient.onRenderProcessGone(wv(a), gone))
    assertEquals(listOf("render_process_gone", "g0"), events(v, "onFeedError").single().let { listOf(it["errorType"], it["gameId"]) })
    // The dead WebView leaves the pool.
    assertNull(pool.getWebView(a))
    idle()
    // After idle, a replacement brings the pool back to three WebViews.
    assertEquals(3, pool.getStats()["totalCount"])
  }
}
