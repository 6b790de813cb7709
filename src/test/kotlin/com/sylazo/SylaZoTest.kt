/*
 * Tests the SylaZo share module against MainActivity under Robolectric. Each share call passes a
 * title, a summary, a thumbnail and a target URL, and returns a PromiseImpl. Some shares settle on
 * a worker thread, so settled polls the promise while draining the main looper. The shareToQQ and
 * shareToQZone calls settle only when the activity receives the matching request code. The Weibo
 * test also feeds result intents through newIntent and checks what MainActivity logs, and the last
 * test reads the manifest's queries block from disk.
 */
package com.sylazo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import com.seltetra.loopitappcn.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SylaZoTest {
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  private val ctx get() = activity.reactApplicationContext

  @Before fun boot() {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * Every share uses the same title, summary and target URL; the thumbnail defaults to empty.
   */
  private fun share(method: String, thumb: String = "") = ctx.callMethod("SylaZo", method, "Game", "Play it", thumb, "https://x.y/g")!!
  /** Waits for a promise settled from a worker thread, running what it posts to the main looper. */
  private fun PromiseImpl.settled() = apply {
    // Gives up after 10 s, so a promise that never settles fails the caller's assertions instead
    // of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!isSettled && System.currentTimeMillis() < end) { Thread.sleep(5); idle() }
  }

  @Test fun weChat_resolvesWhatSendReqAnswers() {
    val thumb = File(RuntimeEnvironment.getApplication().cacheDir, "t.png")
    thumb.outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    for (method in listOf("shareToWeChat", "shareToWeChatTimeline")) {
      val p = share(method, "file://" + thumb.path).settled()
      assertEquals(false to false, p.isRejected to p.value) // no WeChat app here: sendReq answers false
    }
    assertTrue(ShadowLog.getLogsForTag("SylaZo").none { it.msg.startsWith("WeChat share error") })
    // Each of the two share methods sends exactly one request to the SDK.
    assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").count { it.msg.startsWith("sendReq") })
  }

  @Test fun qq_promiseSettlesFromActivityResult() {
    val p = share("shareToQQ", "file:///sdcard/t.png")
    idle()
    // The share starts an activity for result, and its request code is what the module later
    // matches.
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals("com.tencent.mobileqq", started.intent.`package`)
    assertEquals(listOf("Game", "Play it", "https://x.y/g", "/sdcard/t.png"),
      listOf("title", "summary", "targetUrl", "imageUrl").map { started.intent.getStringExtra(it) })
    activity.onActivityResult(1, Activity.RESULT_OK, null) // not QQ's request: left alone
    assertFalse(p.isSettled)
    // The matching request code with ret 0 resolves true.
    activity.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().putExtra("qq_response", "{\"ret\":0}"))
    assertEquals(true, p.value)

    val zone = share("shareToQZone", "https://x.y/t.png")
    idle()
    val zoneReq = shadowOf(activity).nextStartedActivityForResult
    // For shareToQZone the image goes into a string list extra.
    assertEquals(arrayListOf("https://x.y/t.png"), zoneReq.intent.getStringArrayListExtra("imageUrl"))
    // An error code in the result resolves false instead of rejecting.
    activity.onActivityResult(zoneReq.requestCode, Activity.RESULT_OK, Intent().putExtra("qq_error_code", -6))
    assertEquals(false to false, zone.isRejected to zone.value)
    val cancelled = share("shareToQQ")
    idle()
    // A cancelled result also resolves false.
    activity.onActivityResult(shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals(false, cancelled.value)
  }

  @Test fun weibo_handsOverAndResultReachesCallbacks() {
    // Resolves true once the hand-over activity has started, without waiting for a result.
    val p = share("shareToWeibo").settled()
    assertEquals(true, p.value)
    val started = shadowOf(activity).nextStartedActivity
    // The shared text joins the title and the URL with a space.
    assertEquals("com.sina.weibo" to "Game https://x.y/g", started.`package` to started.getStringExtra("text"))

    ShadowLog.clear()
    // The results arrive as new intents: 0 is success, 2 is failure with wb_error, and 1 is
    // cancel; an intent without wb_result logs nothing.
    controller.newIntent(Intent().putExtra("wb_result", 0))
    controller.newIntent(Intent().putExtra("wb_result", 2).putExtra("wb_error", "auth"))
    controller.newIntent(Intent().putExtra("wb_result", 1))
    controller.newIntent(Intent())
    assertEquals(listOf("分享成功", "分享失败: auth", "分享取消"), ShadowLog.getLogsForTag("MainActivity").map { it.msg })
  }

  @Test fun shares_rejectNoActivity() {
    // With the activity destroyed, the module has no current activity to start a share from.
    controller.pause().stop().destroy()
    for (method in listOf("shareToQQ", "shareToQZone", "shareToWeibo")) {
      val p = share(method).settled()
      // The method name is the failure message.
      assertEquals(method, "NO_ACTIVITY", p.code)
    }
  }

  /** From Android 11 on, the share apps can only be looked up when the manifest names them under <queries>. */
  @Test fun shares_theShareAppsAreVisibleToTheApp() {
    // Reads the source manifest from the working directory and lists the android:name of each
    // child of the first queries element; text nodes have no attributes, so mapNotNull drops them.
    val packages = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(File("src/main/AndroidManifest.xml")).getElementsByTagName("queries").item(0).childNodes
    assertEquals(listOf("com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo"),
      (0 until packages.length).mapNotNull { packages.item(it).attributes?.getNamedItem("android:name")?.nodeValue })
  }
}
