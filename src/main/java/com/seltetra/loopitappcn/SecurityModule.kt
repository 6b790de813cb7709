/*
 * Gives JavaScript a native module, named SecurityModule, that inspects the device's network and
 * trust setup and can end the process. The proxy check reads the active network's link properties
 * and also reports the VPN state. The certificate check scans the system trust anchors for subject
 * names that contain interception-tool keywords. Each check answers through its Promise and
 * rejects with its own error code when an exception escapes.
 */
package com.seltetra.loopitappcn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class SecurityModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "SecurityModule"

    // 檢查是否有 VPN 被開啟
    private fun isVPNConnected(): Boolean {
        // A missing service, network or capabilities object, or any exception, returns false, so
        // false means no VPN was detected, not that none exists.
        try {
            val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (e: Exception) {
            return false
        }
    }

    // 檢查目前是否有設定 HTTP 代理
    @ReactMethod
    fun checkProxy(promise: Promise) {
        try {
            val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val result = WritableNativeMap()

            // 同時回傳 VPN 狀態
            val isVpn = isVPNConnected()

            // 取得目前網路的 HTTP 代理
            val active = cm.activeNetwork
            val lp = cm.getLinkProperties(active)
            val proxy = lp?.httpProxy
            val isProxySet = proxy != null && !proxy.host.isNullOrEmpty()

            result.putBoolean("isProxySet", isProxySet)
            result.putString("host", proxy?.host)
            result.putInt("port", proxy?.port ?: 0)

            // VPN 狀態
            result.putBoolean("isVPN", isVpn)

            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("PROXY_CHECK_ERROR", e.message)
        }
    }

    // 檢查系統憑證庫是否有可疑主體名稱（Charles/Proxyman 等）
    @ReactMethod
    fun checkSuspiciousCerts(promise: Promise) {
        try {
            val suspicious = listOf("Charles", "Proxyman", "mitmproxy", "Fiddler", "Burp", "MITM")
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // With a null KeyStore the factory uses the platform's default trust store, whose
            // accepted issuers are scanned below.
            tmf.init(null as KeyStore?)
            val tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            val detected = WritableNativeArray()
            tm?.acceptedIssuers?.forEach { cert: X509Certificate ->
                val subject = cert.subjectDN.name
                // Each keyword is tested separately, so one subject can add several entries: a
                // subject containing "mitmproxy" matches both "mitmproxy" and "MITM".
                suspicious.forEach { key ->
                    if (subject.contains(key, ignoreCase = true)) {
                        val obj = WritableNativeMap()
                        obj.putString("name", subject)
                        obj.putString("keyword", key)
                        detected.pushMap(obj)
                    }
                }
            }
            val ret = WritableNativeMap()
            ret.putBoolean("hasSuspiciousCerts", detected.size() > 0)
            ret.putArray("detected", detected)
            promise.resolve(ret)
        } catch (e: Exception) {
            promise.reject("CERT_CHECK_ERROR", e.message)
        }
    }

    // 立即結束整個程式（多模組/多 Activity 同時結束）
    @ReactMethod
    fun exitApp() {
        // 透過結束程式保證所有模組一致結束
        Process.killProcess(Process.myPid())
    }
}
