/*
 * Pauses and resumes media inside WebViews. Both calls hop to the main looper, pause or resume the
 * WebView and its timers, then run an in-page script that calls optional hooks on
 * window.__LoopitMediaControl__ and dispatches nativeAudioPause or nativeAudioResume. A weak map
 * records whether each WebView was last paused or resumed, so a repeated call of the same kind is
 * dropped. Pausing also abandons audio focus.
 */
package com.seltetra.loopitapp.webviewpool

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.WeakHashMap

/**
 * Wrapper around AudioManager to centralize WebView-specific audio handling.
 */
class NativeAudioController(
  private val audioManager: AudioManager,
  private val activeWebViewId: () -> String? = { null }
) {

  /** The id of the WebView whose audio is unblocked, as the pool tracks it. */
  fun getActiveWebViewId(): String? = activeWebViewId()

  private val mainHandler = Handler(Looper.getMainLooper())
  // True means paused and false means resumed; a WebView with no entry is handled by whichever
  // call comes first. It is read and written only inside main-looper posts, so it needs no lock.
  private val playbackSuspendedByWebView = WeakHashMap<WebView, Boolean>()

  // Posts one separate pause per WebView, in the collection's iteration order.
  fun pauseAll(webViews: Collection<WebView>) {
    webViews.forEach { webView -> pause(webView) }
  }

  fun pause(webView: WebView) {
    mainHandler.post {
      if (playbackSuspendedByWebView[webView] == true) {
        return@post
      }

      playbackSuspendedByWebView[webView] = true

      try {
        webView.onPause()
        webView.pauseTimers()
      } catch (_: Throwable) {
        // Ignore platform quirks
      }

      webView.evaluateJavascript(pauseScript, null)
      audioManager.abandonAudioFocus(null)
    }
  }

  fun resume(webView: WebView) {
    mainHandler.post {
      if (playbackSuspendedByWebView[webView] == false) {
        return@post
      }

      playbackSuspendedByWebView[webView] = false

      try {
        webView.onResume()
        webView.resumeTimers()
      } catch (_: Throwable) {
        // Ignore platform quirks
      }

      webView.evaluateJavascript(resumeScript, null)
    }
  }

  // The IIFE and try block keep a missing or throwing hook from raising in the page; each hook
  // runs only if it is a function, and the event fires even without the control object.
  private val pauseScript = """
    (function() {
        try {
            if (window.__LoopitMediaControl__) {
                if (typeof window.__LoopitMediaControl__.pauseAll === 'function') {
                    window.__LoopitMediaControl__.pauseAll();
                }
                if (typeof window.__LoopitMediaControl__.muteAll === 'function') {
                    window.__LoopitMediaControl__.muteAll();
                }
            }
            window.dispatchEvent(new CustomEvent('nativeAudioPause'));
        } catch (e) {}
    })();
  """.trimIndent()

  private val resumeScript = """
    (function() {
        try {
            if (window.__LoopitMediaControl__) {
                if (typeof window.__LoopitMediaControl__.resumeAll === 'function') {
                    window.__LoopitMediaControl__.resumeAll();
                }
                if (typeof window.__LoopitMediaControl__.unmuteAll === 'function') {
                    window.__LoopitMediaControl__.unmuteAll();
                }
            }
            window.dispatchEvent(new CustomEvent('nativeAudioResume'));
        } catch (e) {}
    })();
  """.trimIndent()
}
