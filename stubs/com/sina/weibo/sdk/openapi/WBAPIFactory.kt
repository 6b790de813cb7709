// Stand-in for the Weibo SDK's WBAPIFactory (com.sina.weibo.sdk.openapi). The Weibo app is absent:
// shareMessage starts an Intent towards it (package com.sina.weibo) carrying the message, and
// doResultIntent turns the result that comes back (extra "wb_result": 0 complete, 1 cancel, 2 error
// with "wb_error") into the callbacks. Everything is logged under the tag "WeiboSDK".
package com.sina.weibo.sdk.openapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.share.WbShareCallback

object WBAPIFactory {
  private const val TAG = "WeiboSDK"

  @JvmStatic
  fun createWBAPI(context: Context): IWBAPI = object : IWBAPI {
    private var appKey: String? = null

    override fun registerApp(context: Context, authInfo: AuthInfo) {
      appKey = authInfo.appKey
      Log.i(TAG, "registerApp: appKey=${authInfo.appKey} redirect=${authInfo.redirectUrl} scope=${authInfo.scope}")
    }

    override fun shareMessage(activity: Activity, message: WeiboMultiMessage, clientOnly: Boolean) {
      val page = message.mediaObject
      val intent = Intent("com.sina.weibo.sdk.action.SHARE").setPackage("com.sina.weibo")
        .putExtra("appKey", appKey)
        .putExtra("caller", activity.packageName)
        .putExtra("text", message.textObject?.text)
        .putExtra("identify", page?.identify)
        .putExtra("title", page?.title)
        .putExtra("description", page?.description)
        .putExtra("actionUrl", page?.actionUrl)
        .putExtra("defaultText", page?.defaultText)
        .putExtra("thumbData", page?.thumbData)
        .putExtra("clientOnly", clientOnly)
      Log.i(TAG, "shareMessage: text=${message.textObject?.text} title=${page?.title} url=${page?.actionUrl} thumb=${page?.thumbData?.size ?: 0} bytes")
      activity.startActivity(intent)
    }

    override fun doResultIntent(intent: Intent?, callback: WbShareCallback) {
      if (intent == null || !intent.hasExtra("wb_result")) return
      when (intent.getIntExtra("wb_result", -1)) {
        0 -> { Log.i(TAG, "doResultIntent: complete"); callback.onComplete() }
        1 -> { Log.i(TAG, "doResultIntent: cancel"); callback.onCancel() }
        else -> {
          val error = UiError(intent.getIntExtra("wb_result", -1), intent.getStringExtra("wb_error"))
          Log.i(TAG, "doResultIntent: error ${error.errorMessage}")
          callback.onError(error)
        }
      }
    }
  }
}
