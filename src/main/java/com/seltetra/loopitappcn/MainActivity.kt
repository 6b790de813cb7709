package com.seltetra.loopitappcn

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.sina.weibo.sdk.share.WbShareCallback
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity(), WbShareCallback {

  private var mWBAPI: IWBAPI? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState starts the activity without restoring any saved
    // view or fragment state after the process is recreated.
    super.onCreate(null)

    // 在 Activity 层叠加启动闪图视图，铺满全屏 + 强制把 GIF 放到页面中上部
    addSplashOverlay()

    // 初始化微博SDK
    mWBAPI = WBAPIFactory.createWBAPI(this)
  }

  /**
   * 在现有 Activity 上叠加一层启动闪图（铺满全屏）
   * 目标：保持 128x140 尺寸，放在页面中上方
   */
  private fun addSplashOverlay() {
    // Converts dp to pixels, truncating the result: 128dp at density 2.75 gives 352px.
    val dp = { v: Int -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt() }
    val screenH = resources.displayMetrics.heightPixels

    // GIF视图
    val gifView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }

    // 底部遮罩（铺满全屏）
    val overlay = FrameLayout(this).apply {
      // SplashBridgeModule.hide looks up this id to remove the overlay, so both sides must use the
      // same id.
      id = R.id.splash_overlay
      setBackgroundColor(Color.parseColor("#FF4180"))
      layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    // 计算图片位置：剩余高度的26%作为上边距，放在中上方
    val logoWidth = dp(128)
    val logoHeight = dp(140)
    val params = FrameLayout.LayoutParams(logoWidth, logoHeight).apply {
      gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
      // 26% of the height not taken by the logo: a 2400px screen and a 420px logo give (2400 -
      // 420) * 0.26 = 514px.
      topMargin = ((screenH - logoHeight) * 0.26).toInt()
    }

    // 将GIF视图添加到覆盖层
    overlay.addView(gifView, params)
    
    // 将覆盖层添加到Activity
    addContentView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    
    // 使用Glide加载GIF并设置循环播放
    Glide.with(this)
      .asGif()
      .load(R.raw.splash_logo)
      .into(object : ImageViewTarget<GifDrawable>(gifView) {
        override fun setResource(resource: GifDrawable?) {
          // Glide passes null here when the load is cleared, and the view is then emptied.
          resource?.apply {
            // 设置无限循环播放
            setLoopCount(GifDrawable.LOOP_FOREVER)
          }
          gifView.setImageDrawable(resource)
        }
      })
  }

  /**
   * 处理分享结果回调
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent() returning this newest intent instead of the one that launched the
    // activity.
    setIntent(intent)
    // Hands the share result to the Weibo SDK, which reports back through onComplete, onError or
    // onCancel. Nothing happens if the SDK was never created.
    mWBAPI?.doResultIntent(intent, this)
  }

  /**
   * 分享成功回调
   */
  override fun onComplete() {
    android.util.Log.d("MainActivity", "分享成功")
  }

  /**
   * 分享失败回调
   */
  override fun onError(error: UiError?) {
    android.util.Log.d("MainActivity", "分享失败: ${error?.errorMessage}")
  }

  /**
   * 分享取消回调
   */
  override fun onCancel() {
    android.util.Log.d("MainActivity", "分享取消")
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack succeeds only for the task's root activity. For any other activity it
          // returns false, and the activity is finished instead.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S
      // because it's doing more than [Activity.moveTaskToBack] in fact.
      super.invokeDefaultOnBackPressed()
  }
  
  /**
   * Handle onUserLeaveHint, ignoring any exception it throws
   */
  override fun onUserLeaveHint() {
      // An exception from the framework call is dropped, so it does not crash the activity.
      try {
          super.onUserLeaveHint()
      } catch (e: Exception) {
          // Ignore
      }
  }
}
