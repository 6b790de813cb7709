/*
 * Runs a full start as one test. It boots MainActivity, reaches the Expo module NativeFeed through
 * AppContext, creates a feed view and fills it with three items. It then hides the splash and
 * advances the main looper by 2 s so loads and the overlay removal run. After that it prints the
 * names of native modules, view managers, and each Expo module's functions and views. Finally it
 * draws the decor view into a bitmap saved as target/screenshot.png.
 */
package com.seltetra.loopitappcn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.nativefeed.feed.NativeFeedView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README: `mvn test -Dtest=StartApp`): boots the app under Robolectric, does the
 * JS side's part up to the first screen, prints what JS can reach and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  @Test fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val ctx = activity.reactApplicationContext
    val expo = AppContext.of(ctx)
    val feed = expo.module("NativeFeed")!!

    // The JS side's first screen: the feed of games, then the splash goes away.
    val view = feed.createView(NativeFeedView::class)
    activity.addContentView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    feed.setProp(view, "screenVisible", true)
    feed.setProp(view, "watermarkText", "Loopit")
    // Three items p1 to p3 whose counts scale with the index; the trailing 0 is the start
    // position.
    feed.callView(view, "setFeedData", (1..3).map {
      mapOf("projectId" to "p$it", "gameId" to "g$it", "gameUrl" to "https://games.example.com/g$it", "uid" to "u$it",
        "description" to "Game $it", "like_count" to it, "comment_count" to 2 * it, "remix_count" to 0)
    }, 0)
    ctx.callMethod("SplashBridge", "hide")
    // idleFor advances the clock, so tasks delayed by up to 2 s also run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    println("Native modules: " + ctx.nativeModules.map { it.getName() }.sorted().joinToString())
    println("View managers: " + ctx.viewManagers.map { it.getName() }.joinToString())
    expo.modules.forEach { m ->
      val d = m.definitionData
      println("Expo module ${d.name}: functions ${d.functions.keys.sorted().joinToString()}; " +
        "views ${d.views.joinToString { it.viewClass.simpleName.orEmpty() }}")
    }

    val root = activity.window.decorView
    // Sized to the laid-out decor view; the NATIVE graphics mode set on the class lets draw render
    // real pixels.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    // Resolved against the working directory of the test run.
    val file = File("target/screenshot.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: ${file.absolutePath}")
  }
}
