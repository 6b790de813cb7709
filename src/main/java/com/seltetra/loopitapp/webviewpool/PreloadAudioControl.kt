/*
 * Holds a JavaScript snippet that keeps a page silent until the native side sends a resume event:
 * it patches media play, the Audio constructor and AudioContext so that nothing sounds while
 * window.__audioBlocked is true, and two window events flip that flag.
 */
package com.seltetra.loopitapp.webviewpool

/**
 * The script patches only play and constructors used after it runs, so contexts made earlier are
 * not recorded. New Audio objects start muted and unmute on their first unblocked play. A blocked
 * play returns an already resolved promise, so callers see success with no sound.
 * nativeAudioResume unmutes DOM media, resumes recorded suspended contexts and unmutes Howler.
 * nativeAudioPause pauses and mutes DOM media, suspends running contexts, pauses every Howler
 * sound and pauses the Tone Transport.
 */
object PreloadAudioControl {

  // 모든 소리 요소 차단 — nativeAudioResume / nativeAudioPause 이벤트로 해제·재차단
  val AUDIO_BLOCKER_SCRIPT = """
    (function() {
      window.__audioBlocked = true;

      var originalPlay = HTMLMediaElement.prototype.play;
      HTMLMediaElement.prototype.play = function() {
        if (window.__audioBlocked) {
          return Promise.resolve();
        }
        return originalPlay.call(this);
      };

      var OriginalAudio = window.Audio;
      window.Audio = function(src) {
        var audio = new OriginalAudio(src);
        audio.muted = true;
        var origPlay = audio.play.bind(audio);
        audio.play = function() {
          if (window.__audioBlocked) return Promise.resolve();
          audio.muted = false;
          return origPlay();
        };
        return audio;
      };
      window.Audio.prototype = OriginalAudio.prototype;

      var OrigAudioCtx = window.AudioContext || window.webkitAudioContext;
      if (OrigAudioCtx) {
        window.__audioContexts = [];
        var CtxProxy = function(options) {
          var ctx = new OrigAudioCtx(options);
          window.__audioContexts.push(ctx);
          if (window.__audioBlocked) ctx.suspend();
          return ctx;
        };
        CtxProxy.prototype = OrigAudioCtx.prototype;
        window.AudioContext = CtxProxy;
        if (window.webkitAudioContext) window.webkitAudioContext = CtxProxy;
      }

      window.addEventListener('nativeAudioResume', function() {
        window.__audioBlocked = false;
        document.querySelectorAll('audio, video').forEach(function(el) { el.muted = false; });
        if (window.__audioContexts) {
          window.__audioContexts.forEach(function(ctx) {
            if (ctx.state === 'suspended') ctx.resume();
          });
        }
        if (window.Howler) window.Howler.mute(false);
      });

      window.addEventListener('nativeAudioPause', function() {
        window.__audioBlocked = true;
        document.querySelectorAll('audio, video').forEach(function(el) { el.pause(); el.muted = true; });
        if (window.__audioContexts) {
          window.__audioContexts.forEach(function(ctx) {
            if (ctx.state === 'running') ctx.suspend();
          });
        }
        if (window.Howler) {
          window.Howler.mute(true);
          if (window.Howler._howls) window.Howler._howls.forEach(function(h) { h.pause(); });
        }
        if (window.Tone && window.Tone.Transport) window.Tone.Transport.pause();
      });
    })();
  """.trimIndent()
}
