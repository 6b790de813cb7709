// Stand-in for the QQ open SDK's Tencent (com.tencent.tauth). The QQ app is absent: shareToQQ and
// shareToQzone start an Intent towards it (package com.tencent.mobileqq) for a result with a fixed
// request code; onActivityResultData turns the result for that code into the listener's callbacks
// (RESULT_CANCELED: onCancel; extra "qq_error_code": onError; otherwise onComplete with the
// "qq_response" JSON) and leaves other request codes alone. Everything is logged under the tag "Tencent".
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import org.json.JSONObject

class Tencent private constructor(val appId: String, val context: Context, val authority: String) {

  fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) =
    share(activity, params, "com.tencent.mobileqq.action.SHARE_TO_QQ", REQUEST_QQ_SHARE)

  fun shareToQzone(activity: Activity, params: Bundle, listener: IUiListener) =
    share(activity, params, "com.tencent.mobileqq.action.SHARE_TO_QZONE", REQUEST_QZONE_SHARE)

  private fun share(activity: Activity, params: Bundle, action: String, requestCode: Int) {
    Log.i(TAG, "$action: appId=$appId params=${params.keySet().associateWith { params.get(it) }}")
    val intent = Intent(action).setPackage("com.tencent.mobileqq")
      .putExtra("appId", appId).putExtra("authority", authority).putExtras(params)
    activity.startActivityForResult(intent, requestCode)
  }

  companion object {
    private const val TAG = "Tencent"
    const val REQUEST_QQ_SHARE = 10103
    const val REQUEST_QZONE_SHARE = 10104

    @JvmStatic
    fun setIsPermissionGranted(granted: Boolean) {
      Log.i(TAG, "setIsPermissionGranted: $granted")
    }

    @JvmStatic
    fun createInstance(appId: String, context: Context, authority: String): Tencent {
      Log.i(TAG, "createInstance: appId=$appId authority=$authority")
      return Tencent(appId, context, authority)
    }

    @JvmStatic
    fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener): Boolean {
      if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) return false
      Log.i(TAG, "onActivityResultData: requestCode=$requestCode resultCode=$resultCode")
      when {
        resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
        data?.hasExtra("qq_error_code") == true -> listener.onError(
          UiError(data.getIntExtra("qq_error_code", -1), data.getStringExtra("qq_error_message"), data.getStringExtra("qq_error_detail")))
        else -> listener.onComplete(JSONObject(data?.getStringExtra("qq_response") ?: "{}"))
      }
      return true
    }
  }
}
