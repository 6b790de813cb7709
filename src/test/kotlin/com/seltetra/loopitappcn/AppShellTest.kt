/*
 * Exercises the app shell under Robolectric: each test boots MainActivity through a fresh
 * ActivityController, drains the main looper, and then drives the native modules through the React
 * context's callMethod the way JavaScript would. Results come back in two ways. One is a
 * PromiseImpl whose value, code or message is asserted. The other is ShadowLog entries that the
 * modules write under tags such as Bugly and GDTAction, so several tests compare ordered lists of
 * log messages. The helpers call, result and logs wrap these two channels, and idle must run after
 * any call whose effect is posted to the UI thread.
 */
package com.seltetra.loopitappcn

import android.app.Application
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.util.Log
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.seltetra.loopitapp.WebViewCaptureModule
import com.sylazo.SylaZoModule
import expo.modules.nativefeed.core.WebViewPoolModule
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Base64
import java.nio.file.Files
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
  /**
   * Rebuilt in boot before every test, so the activity, its React context and the modules behind
   * ctx are fresh for each test; the getters below always read the current controller.
   */
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  private val ctx get() = activity.reactApplicationContext
  private val app get() = RuntimeEnvironment.getApplication()

  @Before fun boot() {
    // setup() drives create, start, resume and visible, so the splash overlay and the registered
    // modules exist before the first idle.
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Drains work posted during startup so each test begins from a settled main looper.
    idle()
  }

  private fun content() = activity.findViewById<FrameLayout>(android.R.id.content)!!
  /**
   * Runs the tasks already due on the main looper; tasks posted with a delay stay queued unless
   * the clock is advanced.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * Keeps only the message text of each entry under the tag, in logging order, dropping level and
   * throwable.
   */
  private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
  /**
   * The !! makes a null return from callMethod fail the test at once; calls whose result is not
   * needed go through ctx.callMethod directly.
   */
  private fun call(module: String, method: String, vararg args: Any?) = ctx.callMethod(module, method, *args)!!
  /**
   * Reads a string field of the resolved map; the cast throws if the promise was rejected or
   * resolved with something other than a map.
   */
  private fun PromiseImpl.result(key: String) = (value as ReadableMap).getString(key)
  /**
   * Converts dp to whole pixels with the test display's density, truncating; at a density of 2.0,
   * dp(140) gives 280.
   */
  private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), app.resources.displayMetrics).toInt()

  @Test fun appStart_channelBuglyAndSplashOverlay() {
    val channel = app.getSystemService(NotificationManager::class.java)!!
      .getNotificationChannel(app.getString(R.string.default_notification_channel_id))
    assertEquals("Loopit Notifications", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    // single() also fails if the init line was logged more than once.
    assertTrue(logs("Bugly").single().startsWith("init: appId=YOUR_BUGLY_APPID appKey=YOUR_BUGLY_APPKEY"))

    val overlay = activity.findViewById<FrameLayout>(R.id.splash_overlay)!!
    assertEquals(0xFFFF4180.toInt(), (overlay.background as ColorDrawable).color)
    assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, overlay.layoutParams.height)
    val logo = overlay.getChildAt(0) as ImageView
    val lp = logo.layoutParams as FrameLayout.LayoutParams
    assertEquals(listOf(dp(128), dp(140)), listOf(lp.width, lp.height))
    // The logo sits 26% of the way down the height left over after its own height: with
    // heightPixels 800 and dp(140) = 140, (800 - 140) * 0.26 = 171.6, truncated to 171.
    assertEquals(((app.resources.displayMetrics.heightPixels - dp(140)) * 0.26).toInt(), lp.topMargin)
    val end = System.currentTimeMillis() + 10_000
    // The GIF is loaded off the main thread, so this polls for up to 10 s, sleeping 10 ms and
    // draining the looper each round so the posted result can land.
    while (logo.drawable !is GifDrawable && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
    assertTrue(logo.drawable is GifDrawable)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    @Suppress("DEPRECATION") activity.onBackPressed() // from Android S on: the default back behaviour
    assertTrue(activity.isFinishing)
  }

  @Test fun appStart_withoutBuglyKeysOnlyWarns() {
    // Clearing metaData removes the manifest entries the keys are read from, so the second
    // onCreate takes the branch where no keys are found.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = null
    // Drops the logs of the first start so only the rerun of onCreate is checked.
    ShadowLog.clear()
    (app as Application).onCreate()
    assertEquals(listOf("Bugly AppId or AppKey not found in AndroidManifest.xml"), logs("BuglyInit"))
    // Nothing may reach the Bugly tag: init is skipped rather than called with empty keys.
    assertTrue(logs("Bugly").isEmpty())
  }

  @Test fun registration_everyPackageGivesItsModule() {
    val expected = mapOf("SecurityModule" to SecurityModule::class, "BuglyModule" to BuglyModule::class,
      "SplashBridge" to SplashBridgeModule::class, "DataReportFileModule" to DataReportFileModule::class,
      "SylaZo" to SylaZoModule::class, "WebViewCaptureModule" to WebViewCaptureModule::class,
      "WebViewPoolModule" to WebViewPoolModule::class, "GDTActionModule" to GDTActionModule::class)
    // getNativeModule by name must return an instance of the expected class; the name is used as
    // the failure message.
    expected.forEach { (name, cls) -> assertTrue(name, cls.isInstance(ctx.getNativeModule(name))) }
  }

  @Test fun splashBridge_hideRemovesOverlayOnceSecondCallDoesNothing() {
    thread { ctx.callMethod("SplashBridge", "hide") }.join() // JS calls come on another thread
    assertTrue(activity.findViewById<FrameLayout>(R.id.splash_overlay) != null) // removal waits for the UI thread
    idle()
    assertNull(activity.findViewById(R.id.splash_overlay))
    // Counted after the removal, so the second hide can be shown to leave the view tree as it is
    // instead of removing another child.
    val views = content().childCount
    ctx.callMethod("SplashBridge", "hide")
    idle()
    assertEquals(views, content().childCount)
  }

  @Test fun bugly_callsReachBuglyAndTestCrashThrows() {
    ShadowLog.clear()
    ctx.callMethod("BuglyModule", "setUserId", "u1")
    ctx.callMethod("BuglyModule", "putUserData", "k", "v")
    ctx.callMethod("BuglyModule", "setAppVersion", "2.0")
    // A null name and stack map to defaults, the number 3 arrives as a double (hence n=3.0 below),
    // and a null extra value logs as empty.
    ctx.callMethod("BuglyModule", "postException", mapOf("name" to null, "message" to "boom", "stack" to null, "extraInfo" to mapOf("n" to 3, "z" to null)))
    ctx.callMethod("BuglyModule", "postException", mapOf("name" to "E", "message" to "m", "stack" to "at x"))
    ctx.callMethod("BuglyModule", "postException", mapOf("message" to "no name")) // missing keys take the defaults too
    // None of the three reports may fail inside the module with an error-level log.
    assertTrue(ShadowLog.getLogsForTag("BuglyModule").none { it.type == Log.ERROR })
    ctx.callMethod("BuglyModule", "enterScene", "feed")
    ctx.callMethod("BuglyModule", "exitScene", "feed")
    (0..5).forEach { ctx.callMethod("BuglyModule", "log", it, "T", "msg$it") }
    val bugly = ShadowLog.getLogsForTag("Bugly")
    assertEquals(listOf("updateUserId: u1", "putUserData: k=v", "putUserData: version=2.0"), bugly.take(3).map { it.msg })
    assertTrue(bugly[3].msg.startsWith("postException: category=5 name=JSException message=boom stack= extraInfo={"))
    // The order of the extraInfo entries is not fixed, so they are compared as a set.
    assertEquals(setOf("n=3.0", "z="), bugly[3].msg.substringAfter("{").removeSuffix("}").split(", ").toSet())
    assertEquals("postException: category=5 name=E message=m stack=at x extraInfo={}", bugly[4].msg)
    assertEquals("postException: category=5 name=JSException message=no name stack= extraInfo={}", bugly[5].msg)
    assertEquals(listOf("enterScene: feed", "exitScene: feed"), bugly.subList(6, 8).map { it.msg })
    assertEquals(listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.INFO), bugly.drop(8).map { it.type })
    assertEquals("[T] msg5", bugly.last().msg)
    // testCrash must throw on the calling thread, straight through callMethod.
    assertThrows(RuntimeException::class.java) { ctx.callMethod("BuglyModule", "testCrash") }
  }

  @Test fun dataReportFile_appendsUnderPackageRootAndRejects() {
    // The package root is the parent of the external files dir, and relative paths resolve under
    // it.
    val root = app.getExternalFilesDir(null)!!.parentFile!!
    val first = call("DataReportFileModule", "appendToRelativeFile", "reports/day/a.log", "x")
    call("DataReportFileModule", "appendToRelativeFile", "reports/day/a.log", "y")
    val file = File(root, "reports/day/a.log").canonicalFile
    assertEquals("file://" + file.absolutePath, first.value)
    // The second call appends rather than overwriting.
    assertEquals("xy", file.readText())

    // A path with a .. segment is rejected before any file is touched.
    assertEquals("E_PATH_INVALID", call("DataReportFileModule", "appendToRelativeFile", "../a.log", "x").code)
    val outside = Files.createTempDirectory("outside")
    // A symlink inside the root that points outside it: only a check on the canonical path can
    // catch this, since the text of the path looks harmless.
    Files.createSymbolicLink(File(root, "link").toPath(), outside)
    val escaped = call("DataReportFileModule", "appendToRelativeFile", "link/a.log", "x")
    assertEquals("E_PATH_INVALID" to "target path escaped package root", escaped.code to escaped.message)
    // The rejection comes before any write, so nothing lands in the outside directory.
    assertFalse(File(outside.toFile(), "a.log").exists())
    // With storage in an unknown state, every append fails with E_STORAGE_UNAVAILABLE.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN)
    assertEquals("E_STORAGE_UNAVAILABLE", call("DataReportFileModule", "appendToRelativeFile", "a.log", "x").code)
  }

  @Test fun gdtAction_flow() {
    // The two booleans become setAnidEnable and setAutoStartEnable, logged before init; the null
    // channelId logs as empty.
    val init = call("GDTActionModule", "initialize", "set1", "key1", "CHANNEL_TENCENT", null, true, false)
    assertEquals("initialized", init.result("status"))
    // A second initialize is ignored: the set2 values never reach the log.
    assertEquals("already_initialized", call("GDTActionModule", "initialize", "set2", "key2", null, null, true, true).result("status"))
    assertEquals("started", call("GDTActionModule", "start").result("status"))
    assertEquals("user_unique_id_set", call("GDTActionModule", "setUserUniqueId", "u1").result("status"))
    call("GDTActionModule", "logAction", "REGISTER", null)
    call("GDTActionModule", "logAction", "PURCHASE", mapOf("value" to 3, "item" to mapOf("id" to "g1"), "tags" to listOf("a", 2)))
    call("GDTActionModule", "reportRegister", "wechat", true)
    // An empty method is reported as unknown.
    call("GDTActionModule", "reportLogin", "", false)
    // Disabling logs setAnidEnable: false, and afterwards the calls resolve as skipped without
    // logging.
    assertEquals("disabled", call("GDTActionModule", "setEnabled", false).result("status"))
    listOf(call("GDTActionModule", "start"), call("GDTActionModule", "logAction", "X", null),
      call("GDTActionModule", "reportLogin", "qq", true)).forEach { assertEquals("skipped", it.result("status")) }
    assertEquals(listOf("setAnidEnable: true", "setAutoStartEnable: false",
      "init: userActionSetId=set1 appSecretKey=key1 channel=CHANNEL_TENCENT channelId=", "start", "setUserUniqueId: u1",
      "logAction: REGISTER", "logAction: PURCHASE {\"value\":3,\"item\":{\"id\":\"g1\"},\"tags\":[\"a\",2]}",
      "onRegister: method=wechat success=true", "onLogin: method=unknown success=false", "setAnidEnable: false"), logs("GDTAction"))
  }

  @Test fun gdtAction_aDisableBeforeInitHoldsAndEnablingKeepsTheAnidChoice() {
    // setEnabled works before initialize; the flag is kept, and init itself still runs.
    assertEquals("disabled", call("GDTActionModule", "setEnabled", false).result("status"))
    call("GDTActionModule", "initialize", "set1", "key1", null, null, false, false)
    assertEquals("skipped", call("GDTActionModule", "start").result("status"))
    call("GDTActionModule", "setEnabled", true)
    assertEquals("started", call("GDTActionModule", "start").result("status"))
    // The first entry comes from the early disable, and the second from init with false.
    assertEquals(listOf("setAnidEnable: false", "setAnidEnable: false", "setAutoStartEnable: false"), logs("GDTAction").take(3))
    // Re-enabling applies the anid choice made at init (false) again before start runs.
    assertEquals(listOf("setAnidEnable: false", "start"), logs("GDTAction").takeLast(2))
  }

  @Test fun gdtAction_notInitializedAndInitFailed() {
    listOf(call("GDTActionModule", "start"), call("GDTActionModule", "setUserUniqueId", "u"),
      call("GDTActionModule", "logAction", "X", null), call("GDTActionModule", "reportRegister", "m", true))
      .forEach { assertEquals("E_NOT_INITIALIZED", it.code) }
    // A set id of whitespace only and an empty secret key both reject.
    assertEquals("E_INIT_FAILED", call("GDTActionModule", "initialize", " ", "key", null, null, true, true).code)
    assertEquals("E_INIT_FAILED", call("GDTActionModule", "initialize", "set", "", null, null, true, true).code)
    // The failed attempts left the module uninitialized, so this one, using build config values,
    // succeeds.
    assertEquals("initialized", call("GDTActionModule", "initializeFromBuildConfig", false, false).result("status"))
    assertTrue(logs("GDTAction").last().startsWith("init: userActionSetId=YOUR_USER_ACTION_SET_ID appSecretKey=YOUR_APP_SECRET_KEY"))
  }

  @Test fun security_proxyVpnCertsAndExit() {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val network = cm.activeNetwork!!
    // Puts a direct proxy on the active network's link properties and a VPN transport on its
    // capabilities.
    shadowOf(cm).setLinkProperties(network, LinkProperties().apply { httpProxy = ProxyInfo.buildDirectProxy("10.0.0.2", 8888) })
    shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
      shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
    val proxy = call("SecurityModule", "checkProxy").value as ReadableMap
    assertEquals(listOf(true, "10.0.0.2", 8888, true),
      listOf(proxy.getBoolean("isProxySet"), proxy.getString("host"), proxy.getInt("port"), proxy.getBoolean("isVPN")))

    // A trust store holding one self-signed "CN=Charles Proxy CA" certificate.
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    // The certificate is parsed from the constant below and stored under the alias charles.
    store.setCertificateEntry("charles", CertificateFactory.getInstance("X.509").generateCertificate(Base64.getMimeDecoder().decode(CHARLES).inputStream()))
    val file = File.createTempFile("trust", ".p12").apply { outputStream().use { store.store(it, "pw".toCharArray()) } }
    // The module reads the JVM trust store from these properties; the finally block clears them so
    // later tests see the default store.
    System.setProperty("javax.net.ssl.trustStore", file.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "pw")
    val certs = try { call("SecurityModule", "checkSuspiciousCerts").value as ReadableMap } finally {
      System.clearProperty("javax.net.ssl.trustStore"); System.clearProperty("javax.net.ssl.trustStorePassword") }
    assertTrue(certs.getBoolean("hasSuspiciousCerts"))
    // Each match reports the subject and the keyword found in it.
    assertEquals(listOf(mapOf("name" to "CN=Charles Proxy CA", "keyword" to "Charles")), certs.getArray("detected")!!.toArrayList())

    ctx.callMethod("SecurityModule", "exitApp")
    // The module kills its own process, which ShadowProcess records instead of dying.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))
  }

  private companion object {
    const val CHARLES = "MIIBTjCB9aADAgECAghCV3wSSng5EzAKBggqhkjOPQQDAjAbMRkwFwYDVQQDExBDaGFybGVzIFByb3h5IENBMCAXDTI2MTIxNzE5NDIzM1oYDzIxMjYxMTIzMTk0MjMzWjAbMRkwFwYDVQQDExBDaGFybGVzIFByb3h5IENBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEkF+uDMcZXanQWmfbuX8skgqVQjEXPE7amo0GpyM6JQojPU1Mprf06+qXbMMHukS56H8l65MQMAwPNSe7AwXhBqMhMB8wHQYDVR0OBBYEFDiqfhqzzUVPaEaS6Nzd4eCRhN4eMAoGCCqGSM49BAMCA0gAMEUCIQD+Ee9WSb6teJhfDSoEuMDDU/npfVe6VsCH1pqWIAdyCQIgUP+22j+Xc4lh8NbgzWi9voarMOIaHahmWMI/ffj9Cns="
  }
}
