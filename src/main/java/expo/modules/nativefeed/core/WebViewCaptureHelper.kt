/*
 * Captures what a WebView shows into a PNG in the app cache and hands its file URI string, or
 * null, to a callback. captureSnapshot injects FREEZE_SCRIPT, which swaps visible videos and
 * canvases for still image overlays and pauses CSS animations. It then waits up to
 * FREEZE_TIMEOUT_MS for a "freeze_ready" message through the caller's listener hooks. On that
 * message captureWithPixelCopy copies the WebView's area of the activity window, and falls back to
 * captureWithPicture when PixelCopy is unavailable or fails. Each handled outcome runs
 * UNFREEZE_SCRIPT before onResult, so the page is restored.
 */
package expo.modules.nativefeed.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.PixelCopy
import android.view.Window
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream

/**
 * WebView 截图辅助函数
 * 封装 freeze WebView + 截图的流程
 */

private const val TAG = "NewNativeFeed-Capture"
/**
 * Upper bound on waiting for freeze_ready. The script itself waits two animation frames plus at
 * most 350 ms for its overlay images, so a normal freeze reports well before this.
 */
private const val FREEZE_TIMEOUT_MS = 2000L

/**
 * Returns at once, and the outcome arrives later through onResult. addMessageListener and
 * removeMessageListener act as a one-shot subscription keyed by webViewId. The caller's registry
 * must route this WebView's posted messages, with their type string, to the callback given here.
 */
fun captureSnapshot(
    webViewId: String,
    webView: WebView,
    wvTag: String,
    mainHandler: Handler,
    addMessageListener: (id: String, callback: (String, Map<String, Any?>) -> Unit) -> Unit,
    removeMessageListener: (id: String) -> Unit,
    context: Context,
    activity: Activity? = null,
    onResult: (String?) -> Unit
) {
    // Everything below runs as one message on mainHandler's looper, which is also where the
    // timeout and the capture are scheduled.
    mainHandler.post {
        // One-shot guard shared by the timeout and the message listener. Whichever of the two runs
        // first sets it, and the other then returns without acting, so only one of them leads to
        // onResult.
        var resolved = false
        val timeoutRunnable = Runnable {
            if (resolved) return@Runnable
            resolved = true
            // Dropping the registration keeps a late freeze_ready from reaching this listener at
            // all, on top of the resolved check.
            removeMessageListener(webViewId)
            FeedLog.w(TAG, "[pool] captureSnapshot freeze timeout $wvTag")
            // The freeze may have partly run before stalling, so the page is restored before null
            // is reported.
            webView.evaluateJavascript(UNFREEZE_SCRIPT, null)
            onResult(null)
        }
        // The payload map with counts and errors is ignored. Messages of other types return early
        // and leave the listener registered, so the timeout still applies to them.
        addMessageListener(webViewId) { type, _ ->
            if (type != "freeze_ready" || resolved) return@addMessageListener
            resolved = true
            // Cancelling the timeout here keeps it from unfreezing the page in the middle of the
            // capture.
            mainHandler.removeCallbacks(timeoutRunnable)
            removeMessageListener(webViewId)
            // The capture runs in a later main-looper message rather than inside the listener
            // callback. The page stays frozen until the capture path unfreezes it.
            mainHandler.post {
                captureWithPixelCopy(webView, context, wvTag, mainHandler, activity, onResult)
            }
        }
        // 超时未收到 freeze_ready 时解冻并回调 null
        mainHandler.postDelayed(timeoutRunnable, FREEZE_TIMEOUT_MS)
        // Injected only after the listener and the timeout are in place, so a fast freeze_ready
        // cannot arrive with nothing registered to receive it.
        webView.evaluateJavascript(FREEZE_SCRIPT, null)
    }
}

/**
 * 找到 view 所属 Activity 的 Window。
 * 从 view.context 向上解 ContextWrapper；解不到返回 null 由调用方 fallback。
 */
private fun findActivityWindow(context: Context): Window? {
    var ctx: Context? = context
    // A ContextThemeWrapper around an Activity is unwrapped once and yields the Activity's window.
    // An Application context unwraps to a base context that is not a ContextWrapper, so the loop
    // ends and null is returned.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx.window
        ctx = ctx.baseContext
    }
    return null
}

/**
 * 优先用 API 26+ PixelCopy.request(Window, ...)。
 * API<26 或 window 为 null 直接 fallback 到 capturePicture。
 */
private fun captureWithPixelCopy(
    webView: WebView,
    context: Context,
    wvTag: String,
    mainHandler: Handler,
    activity: Activity?,
    onResult: (String?) -> Unit
) {
    // Window sources are tried in order: the explicit activity, then the WebView's own context,
    // then the passed context.
    val window = activity?.window
        ?: findActivityWindow(webView.context)
        ?: findActivityWindow(context)

    // PixelCopy.request taking a Window exists only from API 26 (O).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || window == null) {
        FeedLog.d(TAG, "[pool] captureWithPixelCopy unavailable (API<26 or no window), fallback $wvTag")
        captureWithPicture(webView, context, wvTag, onResult)
        return
    }

    val w = webView.width
    val h = webView.height
    // A WebView that has not been laid out yet reports 0 here, which would give an empty source
    // rect.
    if (w <= 0 || h <= 0) {
        FeedLog.w(TAG, "[pool] captureWithPixelCopy empty size w=$w h=$h $wvTag")
        captureWithPicture(webView, context, wvTag, onResult)
        return
    }

    // srcRect is in window coordinates: a 1080x1600 WebView placed at (0, 200) in the window gives
    // Rect(0, 200, 1080, 1800). PixelCopy reads the window's surface, so anything the window draws
    // over that region is in the image too.
    val location = IntArray(2)
    webView.getLocationInWindow(location)
    val srcRect = Rect(location[0], location[1], location[0] + w, location[1] + h)

    val bitmap: Bitmap
    try {
        // ARGB_8888 takes 4 bytes per pixel, so 1080x1600 needs about 6.9 MB. When that cannot be
        // allocated, the capture falls back instead of failing.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    } catch (e: OutOfMemoryError) {
        FeedLog.e(TAG, "[pool] captureWithPixelCopy OOM w=$w h=$h $wvTag")
        captureWithPicture(webView, context, wvTag, onResult)
        return
    }

    // Runs on mainHandler, as passed to request below. Only on SUCCESS does the bitmap hold the
    // copied pixels. Any other result drops to the picture fallback, which does its own unfreeze
    // and onResult.
    val listener = PixelCopy.OnPixelCopyFinishedListener { result ->
        if (result == PixelCopy.SUCCESS) {
            try {
                // Each capture writes a new file named by the current millisecond time. The file
                // is not deleted here; the caller receives its URI.
                val tmpFile = File(context.cacheDir, "webview_capture_${System.currentTimeMillis()}.png")
                // PNG is lossless, so the quality value 100 has no effect. The use block closes
                // the stream even when compress throws.
                FileOutputStream(tmpFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                webView.evaluateJavascript(UNFREEZE_SCRIPT, null)
                onResult(Uri.fromFile(tmpFile).toString())
            } catch (e: Throwable) {
                FeedLog.e(TAG, "[pool] captureWithPixelCopy file write failed $wvTag", e)
                webView.evaluateJavascript(UNFREEZE_SCRIPT, null)
                onResult(null)
            } finally {
                // The bitmap is recycled once the PNG has been written or the write has failed,
                // and nothing reads it afterwards.
                bitmap.recycle()
            }
        } else {
            FeedLog.w(TAG, "[pool] captureWithPixelCopy result=$result $wvTag, fallback")
            // The unused bitmap is freed before the fallback allocates its own.
            bitmap.recycle()
            captureWithPicture(webView, context, wvTag, onResult)
        }
    }

    try {
        // If request throws, the bitmap is freed here and the capture moves to captureWithPicture.
        PixelCopy.request(window, srcRect, bitmap, listener, mainHandler)
    } catch (e: Throwable) {
        bitmap.recycle()
        FeedLog.e(TAG, "[pool] captureWithPixelCopy exception $wvTag", e)
        captureWithPicture(webView, context, wvTag, onResult)
    }
}

/**
 * Fallback capture. WebView.capturePicture records the whole document, not only the visible area,
 * so this image can be larger than the WebView and differ in size from a PixelCopy result. Each
 * outcome unfreezes the page before onResult.
 */
private fun captureWithPicture(
    webView: WebView,
    context: Context,
    wvTag: String,
    onResult: (String?) -> Unit
) {
    try {
        val picture = webView.capturePicture()
        // A page with no drawn content yields a zero-size picture. There is no further fallback,
        // so null is reported.
        if (picture.width <= 0 || picture.height <= 0) {
            FeedLog.w(TAG, "[pool] captureWithPicture empty picture $wvTag")
            webView.evaluateJavascript(UNFREEZE_SCRIPT, null)
            onResult(null)
            return
        }
        val bitmap: Bitmap
        try {
            // The bitmap is sized to the whole document, so a long page such as 1080x20000 needs
            // about 86 MB. That makes this allocation more likely to fail than the PixelCopy
            // bitmap.
            bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            FeedLog.e(TAG, "[pool] captureWithPicture OOM w=${picture.width} h=${picture.height} $wvTag")
            webView.evaluateJavascript(UNFREEZE_SCRIPT, null)
            onResult(null)
            return
        }
        try {
            val canvas = Canvas(bitmap)
            // Replays the recorded drawing into the bitmap at its origin.
            picture.draw(canvas)

            val tmpFile = File(context.cacheDir, "webview_capture_${System.currentTimeMillis()}.png")
            FileOutputStream(tmpFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            webView.evaluateJavascript(UNFREEZE_SCRIPT, null)
            onResult(Uri.fromFile(tmpFile).toString())
        } catch (e: Throwable) {
            FeedLog.e(TAG, "[pool] captureWithPicture failed $wvTag", e)
            webView.evaluateJavascript(UNFREEZE_SCRIPT, null)
            onResult(null)
        } finally {
            // Freed after the PNG write has finished or failed.
            bitmap.recycle()
        }
    } catch (e: Throwable) {
        // Catches a throw from capturePicture itself and anything else outside the inner try, so
        // the page is still unfrozen.
        FeedLog.e(TAG, "[pool] captureWithPicture unexpected $wvTag", e)
        webView.evaluateJavascript(UNFREEZE_SCRIPT, null)
        onResult(null)
    }
}

/**
 * Guarded by a global in-progress flag, so a second injection while it is set returns without
 * posting. The script pauses CSS animations. For each visible video with a current frame and each
 * visible canvas, it draws a still into an img over the element in its parent and hides the
 * original. Mirrored or front-camera video is flipped. Object-fit contain letterboxes on black;
 * any other fit crops like cover: a 1280x720 video in a 360x360 slot gives scale 0.5 and source
 * rect (280, 0, 720, 720). After two animation frames and up to 350 ms for images to load, it
 * posts freeze_ready with counts and at most three errors.
 */
private val FREEZE_SCRIPT = """
(function() {
  if (window.__loopitFreezeInProgress) return true;
  window.__loopitFreezeInProgress = true;

  var errors = [];

  // --------- bridge: post message ----------
  function post(obj) {
    try {
      var msg = JSON.stringify(obj);
      if (typeof window.postToNative === 'function') {
        window.postToNative(obj.type, obj); return;
      }
      if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.NativeBridge) {
        window.webkit.messageHandlers.NativeBridge.postMessage(obj); return;
      }
      if (window.NativeBridge && typeof window.NativeBridge.postMessage === 'function') {
        window.NativeBridge.postMessage(msg); return;
      }
      if (window.ReactNativeWebView && window.ReactNativeWebView.postMessage) {
        window.ReactNativeWebView.postMessage(msg);
      }
    } catch(e) {}
  }

  // --------- utils ----------
  function isElementHidden(el) {
    try {
      var s = window.getComputedStyle(el);
      if (s.display === 'none') return true;
      if (s.visibility === 'hidden') return true;
      if (Number(s.opacity || '1') === 0) return true;
      return false;
    } catch(e) { return false; }
  }

  function copyCommonStyles(fromEl, toEl) {
    try {
      var cs = window.getComputedStyle(fromEl);
      toEl.style.borderRadius = cs.borderRadius;
      toEl.style.boxShadow = cs.boxShadow;
      toEl.style.filter = cs.filter;
      toEl.style.opacity = cs.opacity;
      toEl.style.mixBlendMode = cs.mixBlendMode;
    } catch(e) {}
  }

  // --------- in-place overlay 定位 ----------
  function prepareOverlaySlot(target) {
    try {
      var rect = target.getBoundingClientRect();
      if (!rect || rect.width <= 1 || rect.height <= 1) return null;
      var parent = target.parentNode;
      if (!parent || parent.nodeType !== 1) return null;
      var parentCS = window.getComputedStyle(parent);
      if (parentCS.position === 'static') {
        parent.setAttribute('data-loopit-orig-pos', parent.style.position || '');
        parent.style.position = 'relative';
      }
      var parentRect = parent.getBoundingClientRect();
      var bl = parseFloat(parentCS.borderLeftWidth) || 0;
      var bt = parseFloat(parentCS.borderTopWidth) || 0;
      var relLeft = rect.left - parentRect.left - bl + parent.scrollLeft;
      var relTop  = rect.top  - parentRect.top  - bt + parent.scrollTop;
      var targetCS = window.getComputedStyle(target);
      return {
        parent: parent, relLeft: relLeft, relTop: relTop,
        width: rect.width, height: rect.height,
        zIndex: targetCS.zIndex, target: target
      };
    } catch(e) { errors.push({ where: 'prepareOverlaySlot', error: String(e) }); return null; }
  }

  function placeOverlay(slot, el) {
    el.style.position = 'absolute';
    el.style.left = slot.relLeft + 'px';
    el.style.top  = slot.relTop  + 'px';
    el.style.width  = slot.width  + 'px';
    el.style.height = slot.height + 'px';
    el.style.objectFit = 'fill';
    el.style.pointerEvents = 'none';
    if (slot.zIndex && slot.zIndex !== 'auto') el.style.zIndex = slot.zIndex;
    copyCommonStyles(slot.target, el);
    slot.parent.insertBefore(el, slot.target);
    slot.target.setAttribute('data-loopit-orig-vis', slot.target.style.visibility || '');
    slot.target.style.visibility = 'hidden';
  }

  function pauseCssAnimations() {
    try {
      var style = document.createElement('style');
      style.setAttribute('data-loopit-freeze-style', '1');
      style.textContent = '*{animation-play-state:paused!important;}';
      (document.head || document.documentElement).appendChild(style);
      return true;
    } catch(e) { errors.push({ where: 'pauseCssAnimations', error: String(e) }); return false; }
  }

  // --------- freeze video ----------
  function isMirroredVideo(video) {
    try {
      if (video && video.dataset && video.dataset.mirror === 'true') return true;
      var t = (video && video.style && video.style.transform) ? video.style.transform : '';
      if (t && t.indexOf('scaleX(-1)') !== -1) return true;
    } catch(e) {}
    return false;
  }

  function freezeOneVideo(video) {
    try {
      if (!video) return { ok: false };
      if (isElementHidden(video)) return { ok: false };
      if (video.readyState < 2) return { ok: false };
      if (!video.videoWidth || !video.videoHeight) return { ok: false };

      var slot = prepareOverlaySlot(video);
      if (!slot) return { ok: false };

      var vw = video.videoWidth, vh = video.videoHeight;
      var dw = Math.max(1, Math.floor(slot.width));
      var dh = Math.max(1, Math.floor(slot.height));

      var tmpCanvas = document.createElement('canvas');
      tmpCanvas.width = dw; tmpCanvas.height = dh;
      var ctx = tmpCanvas.getContext('2d');
      if (!ctx) return { ok: false };

      var cs = window.getComputedStyle(video);
      var fit = cs.objectFit || 'cover';

      var isFront = false;
      try {
        var track = video.srcObject && video.srcObject.getVideoTracks ? video.srcObject.getVideoTracks()[0] : null;
        var settings = track && track.getSettings ? track.getSettings() : null;
        if (settings && settings.facingMode === 'user') isFront = true;
      } catch(e) {}
      if (isMirroredVideo(video)) isFront = true;

      if (isFront) { ctx.translate(dw, 0); ctx.scale(-1, 1); }

      if (fit === 'contain') {
        var scale = Math.min(dw / vw, dh / vh);
        var drawW = vw * scale, drawH = vh * scale;
        var dx = (dw - drawW) / 2, dy = (dh - drawH) / 2;
        ctx.fillStyle = '#000'; ctx.fillRect(0, 0, dw, dh);
        ctx.drawImage(video, 0, 0, vw, vh, dx, dy, drawW, drawH);
      } else {
        var scale = Math.max(dw / vw, dh / vh);
        var sw = dw / scale, sh = dh / scale;
        var sx = (vw - sw) / 2, sy = (vh - sh) / 2;
        ctx.drawImage(video, sx, sy, sw, sh, 0, 0, dw, dh);
      }

      var dataUrl = tmpCanvas.toDataURL('image/jpeg', 0.92);
      if (!dataUrl || dataUrl === 'data:,') return { ok: false };

      var img = document.createElement('img');
      img.src = dataUrl;
      img.className = '__loopit_frozen_overlay__ __loopit_frozen_video__';
      placeOverlay(slot, img);
      return { ok: true, overlay: img };
    } catch(e) { errors.push({ where: 'freezeOneVideo', error: String(e) }); return { ok: false }; }
  }

  // --------- freeze canvas ----------
  function freezeOneCanvas(sourceCanvas) {
    try {
      if (!sourceCanvas) return { ok: false };
      if (isElementHidden(sourceCanvas)) return { ok: false };

      var slot = prepareOverlaySlot(sourceCanvas);
      if (!slot) return { ok: false };

      var dataUrl = null;
      try { dataUrl = sourceCanvas.toDataURL('image/png'); } catch(e) { dataUrl = null; }
      if (!dataUrl || dataUrl === 'data:,') return { ok: false };

      var img = document.createElement('img');
      img.src = dataUrl;
      img.className = '__loopit_frozen_overlay__ __loopit_frozen_canvas__';
      placeOverlay(slot, img);
      return { ok: true, overlay: img };
    } catch(e) { errors.push({ where: 'freezeOneCanvas', error: String(e) }); return { ok: false }; }
  }

  // --------- wait overlays loaded ----------
  function waitForOverlaysReady(overlays, done) {
    if (!overlays || overlays.length === 0) { done(); return; }
    var remaining = overlays.length, finished = false;
    var timeoutId = setTimeout(function() {
      if (!finished) { finished = true; done(); }
    }, 350);
    function mark() {
      if (finished) return;
      remaining -= 1;
      if (remaining <= 0) { clearTimeout(timeoutId); finished = true; done(); }
    }
    overlays.forEach(function(el) {
      try {
        if (el.tagName && el.tagName.toLowerCase() === 'img') {
          if (el.complete) { mark(); return; }
          var on = function() { el.removeEventListener('load', on); el.removeEventListener('error', on); mark(); };
          el.addEventListener('load', on); el.addEventListener('error', on);
        } else { mark(); }
      } catch(e) { mark(); }
    });
  }

  // --------- main ----------
  function run() {
    var overlays = [];
    var frozenVideos = 0, frozenCanvases = 0;

    pauseCssAnimations();

    try {
      var videos = document.querySelectorAll('video');
      for (var i = 0; i < videos.length; i++) {
        var r = freezeOneVideo(videos[i]);
        if (r && r.ok) { frozenVideos += 1; if (r.overlay) overlays.push(r.overlay); }
      }
    } catch(e) { errors.push({ where: 'queryVideos', error: String(e) }); }

    try {
      var canvases = document.querySelectorAll('canvas');
      for (var i = 0; i < canvases.length; i++) {
        var r = freezeOneCanvas(canvases[i]);
        if (r && r.ok) { frozenCanvases += 1; if (r.overlay) overlays.push(r.overlay); }
      }
    } catch(e) { errors.push({ where: 'queryCanvases', error: String(e) }); }

    try {
      requestAnimationFrame(function() {
        requestAnimationFrame(function() {
          waitForOverlaysReady(overlays, function() {
            post({
              type: 'freeze_ready',
              frozenVideos: frozenVideos,
              frozenCanvases: frozenCanvases,
              overlays: overlays.length,
              errors: errors.slice(0, 3)
            });
            window.__loopitFreezeInProgress = false;
          });
        });
      });
    } catch(e) {
      waitForOverlaysReady(overlays, function() {
        post({
          type: 'freeze_ready',
          frozenVideos: frozenVideos,
          frozenCanvases: frozenCanvases,
          overlays: overlays.length,
          errors: errors.slice(0, 3)
        });
        window.__loopitFreezeInProgress = false;
      });
    }
  }

  try { run(); } catch(e) {
    errors.push({ where: 'run', error: String(e) });
    post({ type: 'freeze_ready', frozenVideos: 0, frozenCanvases: 0, overlays: 0, errors: errors.slice(0, 3) });
    window.__loopitFreezeInProgress = false;
  }
})();
true;
""".trimIndent()

/**
 * Undoes the freeze using the markers the freeze script leaves: overlay class,
 * data-loopit-orig-vis, data-loopit-orig-pos and the freeze style tag. On a page with no markers
 * nothing matches and nothing changes, so every exit path can run it unconditionally. It also
 * clears the in-progress flag, so a freeze that stalled does not block the next capture.
 */
private val UNFREEZE_SCRIPT = """
(function() {
  window.__loopitFreezeInProgress = false;
  try {
    var overlays = document.querySelectorAll('.__loopit_frozen_overlay__');
    for (var i = 0; i < overlays.length; i++) { try { overlays[i].remove(); } catch(e) {} }
    var hidden = document.querySelectorAll('[data-loopit-orig-vis]');
    for (var j = 0; j < hidden.length; j++) {
      try {
        hidden[j].style.visibility = hidden[j].getAttribute('data-loopit-orig-vis') || '';
        hidden[j].removeAttribute('data-loopit-orig-vis');
      } catch(e) {}
    }
    var positioned = document.querySelectorAll('[data-loopit-orig-pos]');
    for (var k = 0; k < positioned.length; k++) {
      try {
        positioned[k].style.position = positioned[k].getAttribute('data-loopit-orig-pos') || '';
        positioned[k].removeAttribute('data-loopit-orig-pos');
      } catch(e) {}
    }
    var styles = document.querySelectorAll('style[data-loopit-freeze-style="1"]');
    for (var l = 0; l < styles.length; l++) { try { styles[l].remove(); } catch(e) {} }
  } catch(e) {}
})();
true;
""".trimIndent()
