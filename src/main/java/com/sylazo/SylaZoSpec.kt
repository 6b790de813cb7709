package com.sylazo

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** The share methods of the SylaZo module that JS calls; SylaZoModule implements them. */
abstract class SylaZoSpec(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  abstract fun shareToWeChat(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)

  abstract fun shareToWeChatTimeline(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)

  abstract fun shareToQQ(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)

  abstract fun shareToQZone(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)

  abstract fun shareToWeibo(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)
}
