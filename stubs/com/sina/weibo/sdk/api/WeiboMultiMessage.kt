// Stand-in for the Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk.api): what a share hands to Weibo.
package com.sina.weibo.sdk.api

class WeiboMultiMessage {
  var textObject: TextObject? = null
  var mediaObject: WebpageObject? = null
}
