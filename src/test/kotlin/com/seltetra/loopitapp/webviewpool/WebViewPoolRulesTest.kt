/*
 * Checks the pool's rules through the module. It covers which WebView a full pool reclaims for a
 * new acquire, how a load error and the current priority affect that choice, and when an acquire
 * gives up with POOL_FULL. It also covers how a release drops a pending load, which Origin header
 * and cookies a load gets, and how page permission requests and file choosers go through the
 * activity. Each test configures a small pool and advances the main looper by hand, so the times
 * passed to idle decide what has run at each assert.
 */
package com.seltetra.loopitapp.webviewpool

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewPoolRulesTest : WebViewPoolTestBase() {

    @Test fun reclaimsIdleFirstThenTheOldestThatIsNotCurrent() {
        configure(3)
        // The 5 ms sleeps keep the three acquires apart in time, which the oldest-first choice
        // below depends on.
        val ids = (1..3).map { Thread.sleep(5); idOf(acquire("https://g$it.example.com/", "g$it")) }
        assertEquals(3, ids.toSet().size) // idle ones first
        // With the pool full, making ids[0] current leaves ids[1] as the oldest other WebView, so
        // g4 takes it over and loads there.
        call("setActive", ids[0], null)
        idle()
        assertEquals(ids[1], idOf(acquire("https://g4.example.com/", "g4"))) // oldest that is not current
        assertEquals("https://g4.example.com/", shadowOf(wv(ids[1])).lastLoadedUrl)
    }

    @Test fun aLoadErrorKeepsTheWebViewWithItsOwnerAndReloadLoadsAPageStillLoading() {
        configure(2)
        val a = idOf(acquire("https://g1.example.com/", "g1"))
        val b = idOf(acquire("https://g2.example.com/", "g2"))
        call("setActive", a, null)
        idle()
        // Fails a's main-frame load through its client, as the WebView itself would report it.
        shadowOf(wv(a)).webViewClient.onReceivedError(wv(a), mainFrame("https://g1.example.com/"), loadError("net::ERR_FAILED"))
        assertEquals(b, idOf(acquire("https://g3.example.com/", "g3"))) // not a, which its owner still shows
        call("reload", b) // g3 has not finished loading
        idle(200)
        // A reload of a page that is still loading brings its game URL back within 200 ms.
        assertEquals("https://g3.example.com/", shadowOf(wv(b)).lastLoadedUrl)
    }

    @Test fun currentTakesItsOwnWebViewOnlyAsLastResortAndAcquireTimesOut() {
        configure(1)
        val own = idOf(acquire("https://g1.example.com/", "g1", "current"))
        call("setActive", own, null)
        idle()
        // With the only WebView held as current, a preload acquire keeps retrying: it is still
        // open after 150 ms and rejected with POOL_FULL by 250 ms.
        val preload = call("acquire", "https://g2.example.com/", "g2", "preload", "o")!!
        idle(150)
        assertFalse(preload.isSettled) // still retrying for an idle one
        idle(100)
        assertEquals("POOL_FULL", preload.code)
        // A current-priority acquire with nothing else to take takes the current WebView itself
        // and loads g3 in it.
        assertEquals(own, idOf(acquire("https://g3.example.com/", "g3", "current")))

        // Lowering acquireTimeoutMs to 50 makes the next acquire reject within 60 ms.
        pool.configure(mapOf("acquireTimeoutMs" to 50))
        val timedOut = call("acquire", "https://g4.example.com/", "g4", "preload", "o")!!
        idle(60)
        assertEquals("POOL_FULL", timedOut.code) // before the pool's own ~180 ms of retries ran out
        idle(300)
    }

    @Test fun releaseDuringThePendingLoadDropsTheLoad() {
        configure(1)
        // Release comes before the pool's delayed load steps have run; 300 ms later the WebView
        // shows about:blank instead of g1.
        val p = call("acquire", "https://g1.example.com/", "g1", "preload", "o")!!
        idle()
        call("release", idOf(p))
        idle(300)
        assertEquals("about:blank", shadowOf(wv(idOf(p))).lastLoadedUrl)
    }

    @Test fun gameLoadsWithItsOriginAndThePoolCookiesSplitPerPair() {
        // Only parts with a name and an "=" survive, trimmed and empty values included: "broken"
        // and "=nameless" are dropped, and " uid = 42 " becomes uid=42.
        configure(2, cookie = "sid=abc; uid = 42 ;broken; =nameless; empty=")
        val a = idOf(acquire("https://play.example.com:8443/g?x=1", "ga"))
        // The Origin is scheme, host and a non-default port; for http on port 80 the port is left
        // out, as the second acquire shows.
        assertEquals(mapOf("Origin" to "https://play.example.com:8443"), shadowOf(wv(a)).lastAdditionalHttpHeaders)
        val cookies = CookieManager.getInstance().getCookie("https://play.example.com/")
        assertEquals(listOf("sid=abc", "uid=42", "empty="), cookies.split("; "))
        val b = idOf(acquire("http://plain.example.com:80/", "gb"))
        assertEquals(mapOf("Origin" to "http://plain.example.com"), shadowOf(wv(b)).lastAdditionalHttpHeaders)
    }

    /**
     * A permission request that records whether the WebView's chrome client granted or denied it.
     */
    private class Request(private vararg val res: String) : PermissionRequest() {
        var granted: Boolean? = null
        override fun getOrigin(): Uri = Uri.parse("https://g.example.com")
        override fun getResources() = arrayOf(*res)
        override fun grant(resources: Array<String>) { granted = true }
        override fun deny() { granted = false }
    }

    /** Answers the activity's last permission request as the system's permission screen does. */
    private fun answer(vararg results: Int) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        val names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Results pair with the requested names by index, so the first result answers the first
        // permission asked for.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        idle()
    }

    @Test fun pagePermissionIsGrantedWhenHeldElseAskedThroughTheActivity() {
        configure(1)
        val chrome = shadowOf(wv(idOf(acquire("https://g.example.com/", "g")))).webChromeClient
        fun ask(vararg res: String) = Request(*res).also { chrome.onPermissionRequest(it); idle() }

        assertEquals(true, ask(PermissionRequest.RESOURCE_MIDI_SYSEX).granted) // nothing the app must hold
        val denied = ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Both resources need runtime permissions the app does not hold, so the activity asks for
        // CAMERA and RECORD_AUDIO in one request.
        assertEquals(setOf(CAMERA, RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        answer(PERMISSION_GRANTED, PERMISSION_DENIED)
        // One grant out of two is not enough: the whole page request is denied.
        assertEquals(false, denied.granted)
        val granted = ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        answer(PERMISSION_GRANTED)
        assertEquals(true, granted.granted)
        shadowOf(activity.application).grantPermissions(CAMERA)
        // Once CAMERA is held, video capture is granted without asking the activity.
        assertEquals(true, ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE).granted)
    }

    /**
     * Chooser parameters for several images; createIntent gives the GET_CONTENT intent that is
     * started wrapped in a chooser.
     */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test fun fileChooserOpensThroughTheActivityAndParsesItsResult() {
        configure(1)
        val chrome = shadowOf(wv(idOf(acquire("https://g.example.com/", "g")))).webChromeClient
        // Opens a chooser, answers it through onActivityResult and returns what the callback got;
        // got starts as an empty array, so a null from the callback can be told apart from no
        // call.
        fun choose(resultCode: Int, data: Intent?): Array<Uri>? {
            var got: Array<Uri>? = arrayOf()
            assertTrue(chrome.onShowFileChooser(null, { got = it }, Params()))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
            activity.onActivityResult(started.requestCode, resultCode, data)
            idle()
            return got
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // A single pick arrives as the intent's data, several picks as its clip data in order, and
        // a cancel gives null.
        assertArrayEquals(arrayOf(one), choose(Activity.RESULT_OK, Intent().setData(one)))
        val clip = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        assertArrayEquals(arrayOf(one, two), choose(Activity.RESULT_OK, Intent().also { it.clipData = clip }))
        assertNull(choose(Activity.RESULT_CANCELED, null))
        // The last two onFileChooserState events mark the chooser as opened and then closed.
        assertEquals(listOf(true, false), events("onFileChooserState").takeLast(2).map { it.getBoolean("inProgress") })
    }
}
