/*
 * Declares five share entry points with the same argument shape: a title, a description, a
 * thumbnail URL and a webpage URL, plus a Promise the implementation resolves or rejects to answer
 * the JS caller. The @ReactMethod marks on these abstract methods expose them on the bridge once a
 * concrete subclass is registered with React Native.
 */
package com.sylazo

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** The share methods of the SylaZo module that JS calls; SylaZoModule implements them. */
abstract class SylaZoSpec(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  @ReactMethod
  abstract fun shareToWeChat(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)

  @ReactMethod
  abstract fun shareToWeChatTimeline(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)

  @ReactMethod
  abstract fun shareToQQ(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)

  @ReactMethod
  abstract fun shareToQZone(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)

  @ReactMethod
  abstract fun shareToWeibo(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise)
}
