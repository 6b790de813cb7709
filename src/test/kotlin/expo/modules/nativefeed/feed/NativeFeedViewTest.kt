/*
 * Drives a NativeFeedView made by the feed module as JS would: props are set by name, three items
 * are loaded, then the test checks loading, activation, action-area taps, item updates, appends
 * and the freeze when the screen is hidden. It runs as one sequence because each step builds on
 * the state left by the one before: the WebView in slot 0, the audio it holds and the event lists,
 * which only grow.
 */
package expo.modules.nativefeed.feed

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeFeedViewTest : FeedTestBase() {

  /**
   * single() fails the test if a page holds no ActionAreaView or more than one.
   */
  private fun area(p: PageItemView) = (0 until p.childCount).map { p.getChildAt(it) }.filterIsInstance<ActionAreaView>().single()
  private fun tap(v: NativeFeedView, pos: Int, child: Int) { area(page(v, pos)).getChildAt(child).performClick(); idle() }
  /**
   * Reads the second child of an action-area button as its label; for item 0 of items(3), buttons
   * 4, 5 and 6 read 2, 5 and Remix 1.
   */
  private fun label(v: NativeFeedView, pos: Int, child: Int) =
    ((area(page(v, pos)).getChildAt(child) as ViewGroup).getChildAt(1) as TextView).text.toString()

  @Test fun feedViewFromTheModuleLoadsActivatesFreezesAndReportsTaps() {
    val v = feed.createView(NativeFeedView::class) as NativeFeedView
    activity.addContentView(v, FrameLayout.LayoutParams(-1, -1))
    mapOf("baseScripts" to listOf("window.base = 1"), "screenVisible" to true, "freezeScripts" to listOf("freeze()"),
      "thawScripts" to listOf("thaw()"), "feedTag" to "home", "currentUserId" to "u0", "headerHeight" to 40,
      "bottomInset" to 20, "systemGestureExclusionEnabled" to false, "watermarkText" to "@loopit",
    ).forEach { (k, value) -> feed.setProp(v, k, value) }
    feed.callView(v, "setFeedData", items(3), 0)
    idle(400)
    val a = slot(v, 0)!!
    val url = "https://games.example.com/g0"
    assertEquals(url, shadowOf(wv(a)).lastLoadedUrl)
    assertSame(page(v, 0), wv(a).parent.parent)
    assertEquals("home:0", pool.getWebView(a)!!.ownerTag)

    shadowOf(wv(a)).webViewClient.onPageStarted(wv(a), url, null)
    finishLoad(a)
    // Both load events name index 0, the slot's id and the URL of g0, and single() also proves
    // that each fired once.
    assertEquals(mapOf("index" to 0, "webViewId" to a, "url" to url), events(v, "onCellLoadStart").single())
    assertEquals(mapOf("index" to 0, "webViewId" to a, "url" to url), events(v, "onCellLoadFinish").single())
    assertEquals(setOf("ready" to "init", "active" to "ready"), // activation runs inside the READY report
      events(v, "onCellLifecycle").filter { it["index"] == 0 }.map { it["state"] to it["previousState"] }.toSet())
    assertEquals("thaw()", lastJs(a))
    assertEquals(a, pool.audioController.getActiveWebViewId())
    assertEquals(listOf("2", "5", "Remix 1"), listOf(label(v, 0, 4), label(v, 0, 5), label(v, 0, 6)))

    // Nine taps give the eight event kinds asserted below; two of them reach onCommentTap, first
    // with showHeader false and then with true.
    for (child in listOf(4, 5, 2, 7, 8, 9, 6, 0, 1)) tap(v, 0, child)
    idle(3000)
    val p = mapOf("projectId" to "p0")
    assertEquals(listOf(p + ("isLiked" to true)), events(v, "onLikeTap"))
    assertEquals(listOf(p + ("showHeader" to false), p + ("showHeader" to true)), events(v, "onCommentTap"))
    assertEquals(listOf(p + ("webViewId" to a)), events(v, "onShareTap"))
    assertEquals("p0", events(v, "onCaptureTap").single()["projectId"])
    assertEquals(listOf(p), events(v, "onEditTap"))
    assertEquals(listOf(p + ("auditStatus" to 1)), events(v, "onRemixTap"))
    assertEquals(listOf(mapOf("uid" to "u0")), events(v, "onCreatorTap"))
    assertEquals(listOf(mapOf("uid" to "u0", "isFollowed" to false)), events(v, "onFollowTap"))

    // The fourth and fifth arguments, 10 and 7, show up on buttons 4 and 5 below, while button 6
    // keeps Remix 1.
    feed.callView(v, "updateItemState", "p0", 0, true, 10, 7, true)
    // Two items numbered from 3 added to the first three give the adapter count of 5.
    feed.callView(v, "appendFeedItems", items(2, from = 3))
    idle()
    assertEquals(listOf("10", "7", "Remix 1"), listOf(label(v, 0, 4), label(v, 0, 5), label(v, 0, 6)))
    assertEquals(5, rv(v).adapter!!.itemCount)

    feed.setProp(v, "screenVisible", false)
    shadowOf(android.os.Looper.getMainLooper()).runOneTask() // the freeze scripts go first, then the pool blocks audio
    assertEquals("freeze()", shadowOf(wv(a)).lastEvaluatedJavascript)
    idle()
    // Hiding the screen moves cell 0 from active back to ready, and the pool then reports no audio
    // holder.
    assertEquals("ready" to "active", events(v, "onCellLifecycle").last().let { it["state"] to it["previousState"] })
    assertNull(pool.audioController.getActiveWebViewId())
  }
}
