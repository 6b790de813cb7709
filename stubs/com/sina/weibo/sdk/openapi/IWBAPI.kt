// Stand-in for the Weibo SDK's IWBAPI (com.sina.weibo.sdk.openapi): register, share, and read the result
// that the Weibo app sends back.
package com.sina.weibo.sdk.openapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.share.WbShareCallback

interface IWBAPI {
  fun registerApp(context: Context, authInfo: AuthInfo)
  fun shareMessage(activity: Activity, message: WeiboMultiMessage, clientOnly: Boolean)
  fun doResultIntent(intent: Intent?, callback: WbShareCallback)
}
