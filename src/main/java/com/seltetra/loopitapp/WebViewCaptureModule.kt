/*
 * Exposes a React Native method that renders a WebView's content to an image file in the app cache
 * and resolves the JS promise with that file's URI. captureWebView queues a block on the UI
 * manager, resolves the React tag to a native view, then uses findWebView to search that view's
 * subtree for a WebView. It then posts the capture onto the WebView's own queue. Each failure path
 * rejects the promise with its own code, and only a written file resolves it.
 */
package com.seltetra.loopitapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.UIManagerModule
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class WebViewCaptureModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "WebViewCaptureModule"

  @ReactMethod
  fun captureWebView(reactTag: Int, options: ReadableMap, promise: Promise) {
    val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java)
    if (uiManager == null) {
      promise.reject("NO_UI_MANAGER", "UIManager is not available")
      return
    }
    // The block runs on the UI thread, where resolveView may be used, and a lookup that throws is
    // treated the same as a missing view.
    uiManager.addUIBlock { nativeViewHierarchyManager ->
      val view = try {
        nativeViewHierarchyManager.resolveView(reactTag)
      } catch (_: Exception) {
        null
      }

      if (view == null) {
        promise.reject("NO_VIEW", "Failed to find view for tag: $reactTag")
        return@addUIBlock
      }

      val webView = findWebView(view)
      if (webView == null) {
        promise.reject("NO_WEBVIEW", "Failed to find WebView in view hierarchy")
        return@addUIBlock
      }

      webView.post {
        try {
          // An absent or null format becomes "png", and any value other than jpg or jpeg falls
          // back to PNG at the choice below, so "WEBP" yields a .png file.
          val format = (if (options.hasKey("format")) options.getString("format") else "png")
            ?.lowercase(Locale.US)
            ?: "png"
          val quality = if (options.hasKey("quality")) options.getDouble("quality") else 1.0

          val picture = webView.capturePicture()
          // An unlaid-out page gives a zero-sized picture, which is rejected here because
          // Bitmap.createBitmap throws for zero dimensions.
          if (picture.width <= 0 || picture.height <= 0) {
            promise.reject("CAPTURE_FAILED", "WebView picture is empty")
            return@post
          }
          val bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
          val canvas = Canvas(bitmap)
          picture.draw(canvas)

          val compressFormat = if (format == "jpg" || format == "jpeg") {
            Bitmap.CompressFormat.JPEG
          } else {
            Bitmap.CompressFormat.PNG
          }
          val extension = if (compressFormat == Bitmap.CompressFormat.JPEG) "jpg" else "png"
          val fileName = "webview_capture_${System.currentTimeMillis()}.$extension"
          val file = File(reactApplicationContext.cacheDir, fileName)

          // Quality maps 0..1 onto 0..100 and is clamped, so 0.85 gives 85 and 1.5 gives 100; PNG
          // ignores it.
          FileOutputStream(file).use { output ->
            bitmap.compress(
              compressFormat,
              (quality * 100).toInt().coerceIn(0, 100),
              output
            )
          }
          bitmap.recycle()

          promise.resolve(Uri.fromFile(file).toString())
        } catch (error: Exception) {
          promise.reject("CAPTURE_FAILED", "Failed to capture webview", error)
        }
      }
    }
  }

  /**
   * Depth-first pre-order search that returns the root itself if it is a WebView, otherwise the
   * first match in child order, or null.
   */
  private fun findWebView(root: View): WebView? {
    if (root is WebView) return root
    if (root is ViewGroup) {
      for (index in 0 until root.childCount) {
        val child = root.getChildAt(index)
        val found = findWebView(child)
        if (found != null) return found
      }
    }
    return null
  }
}
