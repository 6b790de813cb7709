/*
 * Calls WebViewCaptureModule.captureWebView with React tags. It finds the WebView nested under the
 * tagged view, saves its picture into the activity's cache dir as JPG or PNG and resolves with the
 * file's URI. It rejects with NO_VIEW, NO_WEBVIEW or CAPTURE_FAILED when there is no view, no
 * WebView or no picture.
 */
package com.seltetra.loopitapp.webviewpool

import android.graphics.Color
import android.graphics.Picture
import android.net.Uri
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebViewCaptureModuleTest : WebViewPoolTestBase() {

    /** A view with a React tag holding [child]; a page that has drawn something gives a non-empty picture. */
    private fun tagged(tag: Int, child: android.view.View) {
        // The tag is set as the container's view id, which is how these views are made findable by
        // tag.
        activity.addContentView(FrameLayout(activity).apply { id = tag; addView(child) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun capture(tag: Int, options: Map<String, Any>) =
        ctx.callMethod("WebViewCaptureModule", "captureWebView", tag, options)!!.also { idle() }

    @Test fun capturesTheFirstWebViewUnderTheTag() {
        // Returns a 40 by 30 red picture, since a plain WebView here draws nothing the capture
        // could encode.
        val page = object : WebView(activity) {
            override fun capturePicture() = Picture().apply { beginRecording(40, 30).drawColor(Color.RED); endRecording() }
        }
        tagged(77, FrameLayout(activity).apply { addView(page) })
        // The WebView sits two levels below the tagged view, so the lookup searches the subtree;
        // format JPG gives a .jpg file.
        val jpg = capture(77, mapOf("format" to "JPG", "quality" to 0.5))
        val file = File(Uri.parse(jpg.value as String).path!!)
        assertTrue(file.name.endsWith(".jpg") && file.parentFile == activity.cacheDir && file.length() > 0)
        // With no options the file is written as PNG.
        assertTrue((capture(77, mapOf()).value as String).endsWith(".png"))

        assertEquals("NO_VIEW", capture(999, mapOf()).code)
        tagged(78, FrameLayout(activity))
        assertEquals("NO_WEBVIEW", capture(78, mapOf()).code)
        tagged(79, WebView(activity))
        // A plain WebView gives no picture here, so the capture fails.
        assertEquals("CAPTURE_FAILED", capture(79, mapOf()).code)
    }
}
