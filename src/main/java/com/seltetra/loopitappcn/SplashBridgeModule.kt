/*
 * Lets JavaScript remove the splash overlay that MainActivity adds with the id
 * R.id.splash_overlay.
 */
package com.seltetra.loopitappcn

import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SplashBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "SplashBridge"

    @ReactMethod
    fun hide() {
        // If there is no current activity, nothing happens. The view is removed on the UI thread,
        // and a repeated call finds no view and does nothing.
        val activity = reactApplicationContext.currentActivity ?: return
        activity.runOnUiThread {
            val overlay = activity.findViewById<View>(R.id.splash_overlay)
            overlay?.let {
                (it.parent as? ViewGroup)?.removeView(it)
            }
        }
    }
}
