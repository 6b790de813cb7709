/*
 * Exposes share-to-WeChat, WeChat timeline, QQ, QZone and Weibo calls to React Native, each taking
 * a title, description, thumbnail location and page URL and settling a Promise. WeChat and Weibo
 * shares run on a background thread: they load the thumbnail with getUrlBitmap, turn it into JPEG
 * bytes and hand a message to the platform SDK. QQ and QZone shares store the caller's Promise in
 * mQQPromise and run the SDK call on the UI queue through performShare. qqShareListener later
 * settles and clears that Promise, reached through the activity-result listener registered in
 * init. Only one QQ-family Promise is held at a time, so a second QQ or QZone call made before the
 * first finishes replaces the stored one.
 */
package com.sylazo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread

class SylaZoModule(private val reactContext: ReactApplicationContext) : SylaZoSpec(reactContext) {
    companion object {
        /**
         * Returned by getName and used as the log tag for every message in this module.
         */
        const val NAME = "SylaZo"

        const val WX_APP_ID = "YOUR_WX_APP_ID"
        const val QQ_APP_ID = "YOUR_QQ_APP_ID"
        const val WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY"
        const val WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html"
        /**
         * Comma-separated permission list handed to AuthInfo, together with the app key and
         * redirect URL, when the Weibo API is registered.
         */
        const val WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"
    }

    /**
     * Created during construction and registered in init before any share can reach sendReq.
     */
    private val wxApi: IWXAPI = WXAPIFactory.createWXAPI(reactContext, WX_APP_ID, true)
    /**
     * Built lazily by getTencent and reused for all later QQ and QZone shares.
     */
    private var mTencent: Tencent? = null
    /**
     * Stays null if initWeibo throws. shareToWeibo's safe call then skips shareMessage, but the
     * Promise is still resolved.
     */
    private var mWBAPI: IWBAPI? = null
    /**
     * Promise of the QQ or QZone share in flight. It is set by shareToQQ and shareToQZone and
     * cleared by qqShareListener once settled.
     */
    private var mQQPromise: Promise? = null

    init {
        wxApi.registerApp(WX_APP_ID)
        initWeibo()

        // QQ returns its share result through the host activity's onActivityResult. Forwarding
        // each result together with qqShareListener lets the Tencent SDK call that listener back.
        reactContext.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
            }
        })
    }

    /**
     * Failures are logged rather than thrown, so module construction continues and mWBAPI may be
     * left null or unregistered.
     */
    private fun initWeibo() {
        try {
            mWBAPI = WBAPIFactory.createWBAPI(reactContext)

            val authInfo = AuthInfo(
                reactContext,
                WEIBO_APP_KEY,
                WEIBO_REDIRECT_URL,
                WEIBO_SCOPE
            )
            mWBAPI?.registerApp(reactContext, authInfo)
        } catch (e: Exception) {
            Log.e(NAME, "Weibo init failed: ${e.message}")
        }
    }

    /**
     * Shared by QQ and QZone shares. Completion resolves true, while error and cancel resolve
     * false. Each of these clears mQQPromise, so a later duplicate callback settles nothing.
     * Warnings are only logged and leave the Promise pending.
     */
    private val qqShareListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            Log.d(NAME, "========== [QQ Share onComplete] ==========")
            Log.d(NAME, "Response: $response")
            mQQPromise?.resolve(true)
            mQQPromise = null
        }

        override fun onError(error: UiError?) {
            Log.e(NAME, "========== [QQ Share onError] ==========")
            Log.e(NAME, "Code: ${error?.errorCode}, Message: ${error?.errorMessage}, Detail: ${error?.errorDetail}")
            mQQPromise?.resolve(false)
            mQQPromise = null
        }

        override fun onCancel() {
            Log.d(NAME, "========== [QQ Share onCancel] ==========")
            mQQPromise?.resolve(false)
            mQQPromise = null
        }

        override fun onWarning(code: Int) {
            Log.w(NAME, "QQ Share onWarning: code=$code")
        }
    }

    /**
     * Sets the permission flag on every call, then creates the Tencent instance only once. It uses
     * the app's package name plus ".fileprovider" as the authority; for example, com.example.app
     * gives com.example.app.fileprovider.
     */
    private fun getTencent(): Tencent {
        Tencent.setIsPermissionGranted(true)
        if (mTencent == null) {
            val authority = "${reactContext.packageName}.fileprovider"
            mTencent = Tencent.createInstance(QQ_APP_ID, reactContext.applicationContext, authority)
        }
        return mTencent!!
    }

    override fun getName(): String = NAME

    override fun shareToWeChat(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise) {
        // The session scene sends to a chat; the timeline variant below differs only in the scene
        // constant.
        shareWeChatCommon(title, description, thumbUrl, webpageUrl, SendMessageToWX.Req.WXSceneSession, promise)
    }

    override fun shareToWeChatTimeline(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise) {
        shareWeChatCommon(title, description, thumbUrl, webpageUrl, SendMessageToWX.Req.WXSceneTimeline, promise)
    }

    /**
     * Runs off the main thread because getUrlBitmap may fetch the image over the network. The
     * resolved value is what sendReq returns, which says whether the request was handed to WeChat,
     * not whether the user finished sharing. Any exception resolves false rather than rejecting.
     */
    private fun shareWeChatCommon(title: String, description: String, imageUrl: String, url: String, scene: Int, promise: Promise) {
        thread {
            try {
                val webpage = WXWebpageObject().apply { webpageUrl = url }
                val msg = WXMediaMessage(webpage).apply {
                    this.title = title
                    this.description = description
                    val bitmap = getUrlBitmap(imageUrl)
                    // A missing or undecodable thumbnail still sends the page, just without
                    // thumbData.
                    if (bitmap != null) {
                        thumbData = compressBitmapTo32KB(bitmap, true)
                    }
                }
                val req = SendMessageToWX.Req().apply {
                    // Current milliseconds serve as the transaction string tagging this request.
                    transaction = System.currentTimeMillis().toString()
                    message = msg
                    this.scene = scene
                }
                promise.resolve(wxApi.sendReq(req))
            } catch (e: Exception) {
                promise.resolve(false)
                Log.e(NAME, "WeChat share error: ${e.message}")
            }
        }
    }

    override fun shareToQQ(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise) {
        Log.d(NAME, "========== [QQ Share Start] ==========")
        Log.d(NAME, "Params -> title: $title, url: $webpageUrl, thumb: $thumbUrl")
        // Stored first so that performShare and qqShareListener can settle it.
        mQQPromise = promise
        val tencent = getTencent()
        val finalThumbUrl = if (thumbUrl.startsWith("file://")) thumbUrl.replace("file://", "") else thumbUrl
        val params = Bundle().apply {
            putInt("req_type", 1)
            putString("title", title)
            putString("summary", description)
            putString("targetUrl", webpageUrl)
            putString("imageUrl", finalThumbUrl)
            putString("appName", "DemoApp")
        }
        performShare { activity ->
            Log.d(NAME, "Successfully switched to UI Thread. Ready to call tencent.shareToQQ()")
            try {
                tencent.shareToQQ(activity, params, qqShareListener)
                Log.d(NAME, "tencent.shareToQQ() invoked. Check QQ client.")
            } catch (e: Exception) {
                Log.e(NAME, "Exception during tencent.shareToQQ(): ${e.message}")
                mQQPromise?.resolve(false)
            }
        }
    }

    override fun shareToQZone(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise) {
        mQQPromise = promise
        val tencent = getTencent()
        val finalThumbUrl = if (thumbUrl.startsWith("file://")) thumbUrl.replace("file://", "") else thumbUrl
        val params = Bundle().apply {
            putInt("req_type", 1)
            putString("title", title)
            putString("summary", description)
            putString("targetUrl", webpageUrl)
            // QZone takes the image as a one-element string list, rather than the single string
            // used by shareToQQ.
            putStringArrayList("imageUrl", ArrayList<String>().apply { add(finalThumbUrl) })
        }

        performShare { activity ->
            try {
                tencent.shareToQzone(activity, params, qqShareListener)
            } catch (e: Exception) {
                Log.e(NAME, "Exception during tencent.shareToQzone(): ${e.message}")
                mQQPromise?.resolve(false)
            }
        }
    }

    /**
     * Resolves true as soon as shareMessage has been called on the UI thread; the user's outcome
     * inside Weibo is not reported. Unlike the WeChat and QQ paths, a missing activity or any
     * exception rejects rather than resolving false.
     */
    override fun shareToWeibo(title: String, description: String, thumbUrl: String, webpageUrl: String, promise: Promise) {
        thread {
            try {
                val message = WeiboMultiMessage()
                val textObj = TextObject()
                textObj.text = "$title $webpageUrl"
                message.textObject = textObj
                val webpage = WebpageObject()
                webpage.identify = UUID.randomUUID().toString()
                webpage.title = title
                webpage.description = description
                webpage.actionUrl = webpageUrl
                webpage.defaultText = description
                // An empty thumbUrl skips loading. Unlike the WeChat path, the bitmap is not
                // scaled here, only re-encoded.
                if (thumbUrl.isNotEmpty()) {
                    val bitmap = getUrlBitmap(thumbUrl)
                    if (bitmap != null) {
                        webpage.thumbData = compressBitmapForWeibo(bitmap)
                    }
                }
                message.mediaObject = webpage
                val activity = getCurrentActivity()
                if (activity != null) {
                    activity.runOnUiThread {
                        mWBAPI?.shareMessage(activity, message, false)
                        promise.resolve(true)
                    }
                } else {
                    promise.reject("NO_ACTIVITY", "Current Activity is null")
                }
            } catch (e: Exception) {
                Log.e(NAME, "Weibo share error: ${e.message}")
                promise.reject("WEIBO_ERROR", e.message)
            }
        }
    }

    /**
     * Rejection goes through mQQPromise, so this helper fits the QQ-family shares that set it
     * beforehand. The activity is read on the calling thread, and the action runs later on the UI
     * queue thread.
     */
    private fun performShare(action: (Activity) -> Unit) {
        val activity = getCurrentActivity()
        if (activity == null) {
            mQQPromise?.reject("NO_ACTIVITY", "Current Activity is null")
            return
        }
        reactContext.runOnUiQueueThread {
            action(activity)
        }
    }
    private fun getUrlBitmap(url: String): Bitmap? {
        return try {
            when {
                url.startsWith("http://") || url.startsWith("https://") -> {
                    val conn = URL(url).openConnection().apply {
                        connectTimeout = 5000
                    }
                    BitmapFactory.decodeStream(conn.getInputStream())
                }
                url.startsWith("file://") -> {
                    val path = url.removePrefix("file://")
                    BitmapFactory.decodeFile(path)
                }
                url.startsWith("/") -> {
                    BitmapFactory.decodeFile(url)
                }
                else -> {
                    Log.e(NAME, "未知的图片路径格式: $url")
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(NAME, "获取图片失败: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    // Scales down to at most 250px per side, then lowers JPEG quality until the data fits the thumbnail limit.
    private fun compressBitmapTo32KB(bitmap: Bitmap, needRecycle: Boolean): ByteArray {
        val maxSize = 32000
        var width = bitmap.width
        var height = bitmap.height
        val maxDimension = 250
        var finalBitmap: Bitmap = bitmap

        if (width > maxDimension || height > maxDimension) {
            // The smaller ratio keeps the aspect ratio. For example, a 1000x500 image gives
            // min(0.25, 0.5) = 0.25 and becomes 250x125.
            val scale = minOf(maxDimension.toFloat() / width, maxDimension.toFloat() / height)
            width = (width * scale).toInt()
            height = (height * scale).toInt()
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            // The source is recycled here only when the caller hands it over and scaling produced
            // a new bitmap.
            if (needRecycle && scaledBitmap != bitmap) {
                bitmap.recycle()
            }
            finalBitmap = scaledBitmap
        }

        val baos = ByteArrayOutputStream()
        var quality = 100
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

        // Quality steps down by 5 from 100 until the bytes fit in 32000 or quality reaches 5. At 5
        // the result is returned even if it is still larger.
        while (baos.toByteArray().size > maxSize && quality > 5) {
            baos.reset()
            quality -= 5
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }

        val resultBytes = baos.toByteArray()
        // A scaled copy is always freed, while an unscaled source is freed only when needRecycle
        // is true.
        if (needRecycle || finalBitmap != bitmap) {
            finalBitmap.recycle()
        }

        return resultBytes
    }

    /**
     * Keeps the original dimensions and uses a 32768-byte limit, stepping quality down by 5 to a
     * floor of 10. The caller's bitmap is not recycled.
     */
    private fun compressBitmapForWeibo(bitmap: Bitmap): ByteArray {
        val maxSize = 32 * 1024
        val baos = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

        while (baos.toByteArray().size > maxSize && quality > 10) {
            baos.reset()
            quality -= 5
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }
        return baos.toByteArray()
    }
}
