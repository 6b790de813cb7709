/*
 * Checks NativeGameView, which shows one pooled game WebView with an action area, by playing the
 * WebView's side through Robolectric shadows: page finished, a main-frame load error, NativeBridge
 * messages, host pause and resume, and detaching and re-adding the view. gameView() sets the
 * scripts, insets and feed item and then idles, so each test starts from a page that is loading
 * but not yet finished. The helpers find children by index, so they only work while the view adds
 * its children in the order noted above webOf.
 */
package expo.modules.nativefeed.feed

import android.net.Uri
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import com.seltetra.loopitapp.webviewpool.loadError
import com.seltetra.loopitapp.webviewpool.mainFrame
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.seltetra.loopitapp.webviewpool.WebViewBridge
import com.seltetra.loopitapp.webviewpool.WebViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** NativeGameView through the NativeFeed module's view definition, props set by name as JS sets them. */
@RunWith(RobolectricTestRunner::class)
class NativeGameViewTest : FeedTestBase() {
  private val url = "https://games.example.com/g1"
  /**
   * like_count 3 with cur_user_has_liked false makes label 4 read 3 and the first like tap raise
   * it to 4 with isLiked true; task_audit_status 1 comes back as the remix tap's auditStatus.
   */
  private val item = mapOf("projectId" to "p1", "gameId" to "g1", "gameUrl" to url, "uid" to "u1",
    "like_count" to 3, "cur_user_has_liked" to false, "task_audit_status" to 1)
  private val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

  private fun gameView(): NativeGameView {
    val v = feed.createView(NativeGameView::class) as NativeGameView
    activity.addContentView(v, lp)
    feed.setProp(v, "freezeScripts", listOf("freeze()"))
    feed.setProp(v, "thawScripts", listOf("thaw()"))
    feed.setProp(v, "headerHeight", 40.0)
    feed.setProp(v, "bottomInset", 20.0)
    feed.setProp(v, "feedItem", item)
    idle(400)
    return v
  }

  // Children in add order: WebView container, action area, shimmer, placeholder, reload overlay.
  private fun webOf(v: NativeGameView) = (v.getChildAt(0) as FrameLayout).getChildAt(0) as WebView
  private fun shimmer(v: NativeGameView) = v.getChildAt(2).visibility
  /**
   * Fires onPageFinished on the client the view set and returns the webViewId of the latest
   * onLoadFinish, which is the id the pool and registry are asked about.
   */
  private fun finish(v: NativeGameView): String {
    shadowOf(webOf(v)).webViewClient.onPageFinished(webOf(v), url)
    idle()
    return events(v, "onLoadFinish").last()["webViewId"] as String
  }
  /**
   * Reads the second child of action-area button i as a TextView; button 4 shows the like count.
   */
  private fun label(v: NativeGameView, i: Int) = ((v.getChildAt(1) as ViewGroup).getChildAt(i) as ViewGroup).getChildAt(1) as TextView
  /**
   * Sends JSON the way page script would, through the object registered on the WebView as
   * NativeBridge.
   */
  private fun post(v: NativeGameView, json: String) {
    (shadowOf(webOf(v)).getJavascriptInterface("NativeBridge") as WebViewBridge).postMessage(json)
    idle()
  }

  @Test fun feedItemLoadsPooledGameShimmersThenActivatesWithActionArea() {
    val v = gameView()
    val w = webOf(v)
    assertEquals(url, shadowOf(w).lastLoadedUrl)
    assertTrue((v.getChildAt(0) as FrameLayout).clipToOutline)
    assertEquals(VISIBLE, shimmer(v))
    val id = finish(v)
    assertSame(w, pool.getWebView(id)!!.webView)
    assertEquals(GONE, shimmer(v))
    assertEquals(id, v.getActiveWebViewId())
    assertEquals(id, pool.getStats()["activeWebViewId"])
    assertEquals("thaw()", lastJs(id))
    assertEquals("3", label(v, 4).text)
    assertEquals(GONE, v.getChildAt(3).visibility)

    // Changing only like_count must not acquire another WebView: the acquire count and the WebView
    // stay the same while label 4 turns to 9.
    val acquires = pool.getStats()["acquireCount"]
    feed.setProp(v, "feedItem", item + ("like_count" to 9))
    idle(400)
    assertEquals(acquires, pool.getStats()["acquireCount"])
    assertSame(w, webOf(v))
    assertEquals("9", label(v, 4).text)
  }

  @Test fun loadErrorShowsReloadOverlayWhoseTapAndReloadByWebViewIdReload() {
    val v = gameView()
    val request = mainFrame(url)
    val error = loadError("net::ERR_NAME_NOT_RESOLVED")
    shadowOf(webOf(v)).webViewClient.onReceivedError(webOf(v), request, error)
    idle()
    assertEquals("net::ERR_NAME_NOT_RESOLVED", events(v, "onLoadError").single()["error"])
    val overlay = v.getChildAt(4)
    // The reload overlay is child 4; tapping it hides it and loads the game URL again.
    assertEquals(VISIBLE, overlay.visibility)

    overlay.performClick()
    idle(400)
    assertEquals(GONE, overlay.visibility)
    assertEquals(url, shadowOf(webOf(v)).lastLoadedUrl)
    val id = finish(v)
    assertSame(v, NativeGameViewRegistry.find(id))

    // reloadByWebViewId for a known id returns true, shows the shimmer again and raises
    // loadGeneration by one; an empty id returns false.
    val gen = pool.getWebView(id)!!.loadGeneration
    assertEquals(true, feed.call("reloadByWebViewId", id, null))
    idle(400)
    assertEquals(VISIBLE, shimmer(v))
    assertEquals(gen + 1, pool.getWebView(id)!!.loadGeneration)
    finish(v)
    assertEquals(GONE, shimmer(v))
    assertEquals(false, feed.call("reloadByWebViewId", "", null))
  }

  @Test fun actionTapsEmitTheirPayloadsAndPageErrorsReachOnGameError() {
    val v = gameView()
    val id = finish(v)
    feed.setProp(v, "currentUserId", "u1")
    val area = v.getChildAt(1) as ViewGroup
    fun tap(i: Int) { area.getChildAt(i).performClick(); idle() }
    // Two like taps toggle the count from 3 to 4 and back to 3, with isLiked true and then false.
    tap(4)
    assertEquals("4", label(v, 4).text)
    tap(4)
    assertEquals("3", label(v, 4).text)
    assertEquals(listOf(mapOf("projectId" to "p1", "isLiked" to true), mapOf("projectId" to "p1", "isLiked" to false)),
      events(v, "onLikeTap"))
    tap(5); tap(2); tap(7); tap(6); tap(9); tap(0); tap(1)
    assertEquals(listOf(mapOf("projectId" to "p1", "showHeader" to false), mapOf("projectId" to "p1", "showHeader" to true)),
      events(v, "onCommentTap"))
    assertEquals(mapOf("projectId" to "p1", "webViewId" to id), events(v, "onShareTap").single())
    assertEquals(mapOf("projectId" to "p1", "auditStatus" to 1), events(v, "onRemixTap").single())
    assertEquals(mapOf("projectId" to "p1"), events(v, "onEditTap").single())
    assertEquals(mapOf("uid" to "u1"), events(v, "onCreatorTap").single())
    assertEquals(mapOf("uid" to "u1", "isFollowed" to false), events(v, "onFollowTap").single())

    // The capture event is read only after the page posts freeze_ready, and its screenshotUri is a
    // file: URI.
    tap(8)
    // Robolectric's WebView keeps a 0x0 frame (its provider ignores setFrame); a device sizes it to the container.
    for ((f, x) in listOf("mRight" to 320, "mBottom" to 325)) View::class.java.getDeclaredField(f).apply { isAccessible = true }.setInt(webOf(v), x)
    post(v, """{"type":"freeze_ready","payload":{}}""")
    idle(100)
    val capture = events(v, "onCaptureTap").single()
    assertEquals("p1", capture["projectId"])
    assertTrue((capture["screenshotUri"] as String).startsWith("file:"))

    // A gameError message reaches onGameError with the webViewId and the message's payload as the
    // error map.
    post(v, """{"type":"gameError","payload":{"message":"boom"}}""")
    assertEquals(mapOf("webViewId" to id, "error" to mapOf("message" to "boom")), events(v, "onGameError").single())
  }

  @Test fun hostPauseResumeAndDetachReattach() {
    val v = gameView()
    val id = finish(v)
    // While the host is paused, neither the view nor the pool reports an active WebView; resuming
    // brings back the same id with thaw() as the last script.
    controller.pause()
    idle()
    assertNull(v.getActiveWebViewId())
    assertEquals("", pool.getStats()["activeWebViewId"])
    controller.resume()
    idle()
    assertEquals(id, v.getActiveWebViewId())
    assertEquals("thaw()", lastJs(id))

    (v.parent as ViewGroup).removeView(v)
    // After removal from the window, the registry forgets the id, the container is emptied and the
    // pooled WebView is back to IDLE.
    idle(400)
    assertNull(NativeGameViewRegistry.find(id))
    assertEquals(0, (v.getChildAt(0) as FrameLayout).childCount)
    assertEquals(WebViewState.IDLE, pool.getWebView(id)!!.state)

    // Re-adding loads the game URL again, and the new id, which need not equal the old one, is
    // registered and active.
    activity.addContentView(v, lp)
    idle(400)
    assertEquals(url, shadowOf(webOf(v)).lastLoadedUrl)
    val id2 = finish(v)
    assertSame(v, NativeGameViewRegistry.find(id2))
    assertEquals(id2, v.getActiveWebViewId())
  }
}
