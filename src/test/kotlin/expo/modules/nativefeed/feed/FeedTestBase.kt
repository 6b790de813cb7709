package expo.modules.nativefeed.feed

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltetra.loopitapp.webviewpool.WebViewPoolTestBase
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Boots the app (as the pool tests do) and reaches the Expo module "NativeFeed" and its NativeFeedView as JS would. */
abstract class FeedTestBase : WebViewPoolTestBase() {
  lateinit var app: AppContext
  lateinit var feed: Module

  @Before fun reachFeed() {
    app = AppContext.of(ctx)
    feed = app.module("NativeFeed")!!
  }

  fun items(n: Int, from: Int = 0) = (from until from + n).map {
    mapOf("projectId" to "p$it", "gameId" to "g$it", "gameUrl" to "https://games.example.com/g$it", "uid" to "u$it",
      "like_count" to 2, "cur_user_has_liked" to false, "comment_count" to 5, "remix_count" to 1, "task_audit_status" to 1)
  }

  /** A visible feed, attached to the activity, with [n] items and its first page's slots acquired. */
  fun feedView(n: Int, start: Int = 0): NativeFeedView {
    val v = feed.createView(NativeFeedView::class) as NativeFeedView
    activity.addContentView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    feed.setProp(v, "baseScripts", listOf("window.base = 1"))
    feed.setProp(v, "freezeScripts", listOf("freeze()"))
    feed.setProp(v, "thawScripts", listOf("thaw()"))
    feed.setProp(v, "screenVisible", true)
    feed.callView(v, "setFeedData", items(n), start)
    idle(400)
    return v
  }

  fun events(v: View, name: String) = app.viewEvents.filter { it.view === v && it.name == name }.map { it.payload }
  fun rv(v: NativeFeedView) = v.getChildAt(0) as RecyclerView
  fun page(v: NativeFeedView, pos: Int) = rv(v).findViewHolderForAdapterPosition(pos)!!.itemView as PageItemView
  fun slot(v: NativeFeedView, pos: Int) = v.slotManager.getSlot(pos)?.webViewId
  fun finishLoad(id: String) = shadowOf(wv(id)).webViewClient.onPageFinished(wv(id), pool.getWebView(id)!!.currentGameUrl)
  fun generation(id: String) = pool.getWebView(id)!!.loadGeneration
  fun lastJs(id: String): String? { idle(); return shadowOf(wv(id)).lastEvaluatedJavascript }

  /** A finger dragging the list up by [dy] px in 50 ms, starting over the action area, then lifting. */
  fun swipeUp(v: NativeFeedView, dy: Int) {
    val r = rv(v)
    val t = SystemClock.uptimeMillis()
    val x = r.width / 2f
    val y0 = r.height - 5f
    fun send(action: Int, dt: Long, y: Float) = MotionEvent.obtain(t, t + dt, action, x, y, 0).also { r.dispatchTouchEvent(it); it.recycle() }
    send(MotionEvent.ACTION_DOWN, 0, y0)
    for (i in 1..5) send(MotionEvent.ACTION_MOVE, i * 10L, y0 - dy * i / 5f)
    send(MotionEvent.ACTION_UP, 50, y0 - dy)
    idle(1000)
  }
}
