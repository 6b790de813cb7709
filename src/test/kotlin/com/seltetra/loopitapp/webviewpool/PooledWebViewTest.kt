/*
 * Creates a PooledWebView through its view manager for a React tag and sets its webViewId prop. It
 * checks that the pooled WebView goes inside the view only for an id the pool holds. It checks
 * that touches on that WebView reach JS as pool touch events for the tag. It also checks that
 * detaching and re-attaching the view removes and restores the WebView, and that an empty id
 * empties the view.
 */
package com.seltetra.loopitapp.webviewpool

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PooledWebViewTest : WebViewPoolTestBase() {

    /**
     * The view is attached to the activity before any prop is set, so it is already in a window
     * when the id arrives.
     */
    private fun pooledView(tag: Int): FrameLayout {
        val mgr = ctx.getViewManager("PooledWebView") as PooledWebViewManager
        val view = mgr.createView(tag, ThemedReactContext(ctx, activity))
        activity.addContentView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return view
    }

    private fun setId(view: FrameLayout, id: String) {
        (ctx.getViewManager("PooledWebView") as PooledWebViewManager).setProp(view, "webViewId", id)
        // Runs 400 ms of main-looper time so any work the prop change posts has run before the
        // children are checked.
        idle(400)
    }

    @Test fun webViewIdPropAttachesDetachesAndSendsTouchEvents() {
        configure(1)
        val id = idOf(acquire("https://a.example.com/", "ga"))
        val view = pooledView(42)
        // An id the pool does not know leaves the view without a child.
        setId(view, "not-in-pool")
        assertEquals(0, view.childCount)
        setId(view, id)
        assertSame(wv(id), view.getChildAt(0))

        val t = SystemClock.uptimeMillis()
        wv(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        wv(id).dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals(listOf("topPoolTouchStart", "topPoolTouchEnd"), ctx.jsEvents.filter { it.viewTag == 42 }.map { it.name })

        (view.parent as ViewGroup).removeView(view) // e.g. a navigation: detached, then back with the same id prop
        // Detached from the window, the view gives up the WebView; adding it back without setting
        // the prop again restores it from the id it kept.
        assertEquals(0, view.childCount)
        activity.addContentView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        assertSame(wv(id), view.getChildAt(0))

        setId(view, "")
        assertEquals(0, view.childCount)
    }
}
