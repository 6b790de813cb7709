/*
 * Hands React Native one native module, WebViewPoolModule, and one view manager,
 * PooledWebViewManager, so JS gets both the pool's callable methods and a native view type it can
 * render.
 */
package expo.modules.nativefeed.core

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.seltetra.loopitapp.webviewpool.PooledWebViewManager

/**
 * Registers the pool's React Native module and the PooledWebView view.
 */
class WebViewPoolPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(WebViewPoolModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(PooledWebViewManager())
}
