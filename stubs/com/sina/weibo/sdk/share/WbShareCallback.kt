// Stand-in for the Weibo SDK's WbShareCallback (com.sina.weibo.sdk.share): the share result callbacks.
package com.sina.weibo.sdk.share

import com.sina.weibo.sdk.common.UiError

interface WbShareCallback {
  fun onComplete()
  fun onError(error: UiError?)
  fun onCancel()
}
