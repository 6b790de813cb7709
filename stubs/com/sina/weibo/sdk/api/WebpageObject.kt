// Stand-in for the Weibo SDK's WebpageObject (com.sina.weibo.sdk.api): the web page of a share.
package com.sina.weibo.sdk.api

class WebpageObject {
  var identify: String? = null
  var title: String? = null
  var description: String? = null
  var actionUrl: String? = null
  var defaultText: String? = null
  var thumbData: ByteArray? = null
}
