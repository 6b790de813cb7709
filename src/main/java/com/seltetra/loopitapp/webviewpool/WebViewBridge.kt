/*
 * Receives JSON messages posted by page JavaScript. It turns the payload into plain Kotlin maps
 * and lists and hands it to the pool, tagged with the WebView id this bridge was built for.
 */
package com.seltetra.loopitapp.webviewpool

import android.util.Log
import android.webkit.JavascriptInterface

import org.json.JSONArray
import org.json.JSONObject

/**
 * Android: WebView → Native 통신 브릿지
 *
 * WebView에서 postMessage로 보낸 메시지를 WebViewPool에 전달
 */
class WebViewBridge(
  private val webViewId: String,
  private val pool: WebViewPool
) {
  /**
   * WebView calls this on a background thread, not the main thread, so pool.onBridgeMessage runs
   * on that thread too.
   */
  @JavascriptInterface
  fun postMessage(jsonString: String) {
    try {
      val json = JSONObject(jsonString)
      // A missing type makes getString throw, so the message is logged in the catch and dropped. A
      // missing or non-object payload gives an empty map.
      val type = json.getString("type")
      val payloadJson = json.optJSONObject("payload")

      // JSONObject → Map<String, Any?> (중첩 구조 보존)
      val payload = mutableMapOf<String, Any?>()
      payloadJson?.keys()?.let { keys ->
        while (keys.hasNext()) {
          val key = keys.next()
          payload[key] = jsonValueToKotlin(payloadJson.opt(key))
        }
      }

      // WebViewPool로 전달
      pool.onBridgeMessage(webViewId, type, payload)
    } catch (e: Exception) {
      Log.e("WebViewPool", "Bridge message error", e)
    }
  }

  private fun jsonValueToKotlin(value: Any?): Any? {
    return when {
      // JSON null becomes an empty string, so listeners never receive null. Nested values recurse:
      // {"a":[1,null]} becomes a=[1, ""].
      value == null || value == JSONObject.NULL -> ""
      value is JSONObject -> jsonObjectToMap(value)
      value is JSONArray -> jsonArrayToList(value)
      value is Number || value is String || value is Boolean -> value
      else -> value.toString()
    }
  }

  private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = jsonObject.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      map[key] = jsonValueToKotlin(jsonObject.opt(key))
    }
    return map
  }

  private fun jsonArrayToList(jsonArray: JSONArray): List<Any?> {
    val list = mutableListOf<Any?>()
    for (i in 0 until jsonArray.length()) {
      list.add(jsonValueToKotlin(jsonArray.opt(i)))
    }
    return list
  }
}
