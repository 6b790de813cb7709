// Stands in for React Native's ReactActivity and ReactActivityDelegate (a plain android.app.Activity).
// The host part: creating the activity builds the app's React context and sets the current activity;
// resume/pause/destroy, activity results, new intents and permission results reach the modules' listeners.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

/**
 * This stub holds only its two arguments; React Native's ReactActivityDelegate also creates the
 * root view and starts the JS app.
 */
open class ReactActivityDelegate(val activity: ReactActivity?, val mainComponentName: String?)

abstract class ReactActivity : Activity(), PermissionAwareActivity {
  lateinit var reactActivityDelegate: ReactActivityDelegate; private set
  lateinit var reactApplicationContext: ReactApplicationContext; private set
  private var permissionListener: PermissionListener? = null

  open fun getMainComponentName(): String? = null
  val mainComponentName: String? @JvmName("mainComponentNameValue") get() = getMainComponentName()
  protected open fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegate(this, mainComponentName)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactActivityDelegate = createReactActivityDelegate()
    val host = (application as ReactApplication).reactNativeHost
    reactApplicationContext = host.getOrCreateReactContext(this)
    reactApplicationContext.setCurrentActivity(this)
  }

  override fun onResume() { super.onResume(); reactApplicationContext.onHostResume(this) }
  override fun onPause() { super.onPause(); reactApplicationContext.onHostPause() }
  override fun onDestroy() { super.onDestroy(); reactApplicationContext.onHostDestroy() }

  @Deprecated("Deprecated in Android")
  public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    reactApplicationContext.onActivityResult(this, requestCode, resultCode, data)
  }

  public override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    reactApplicationContext.onNewIntent(this, intent)
  }

  /** No JS handles back here, so back always takes the default path. */
  @Deprecated("Deprecated in Android")
  override fun onBackPressed() = invokeDefaultOnBackPressed()

  @Suppress("DEPRECATION")
  open fun invokeDefaultOnBackPressed() { super.onBackPressed() }

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
    permissionListener = listener
    requestPermissions(permissions, requestCode)
  }

  /**
   * This stub calls the listener straight from the result, whereas React Native holds the call
   * until the activity next resumes.
   */
  @Suppress("UNCHECKED_CAST")
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (permissionListener?.onRequestPermissionsResult(requestCode, permissions as Array<String>, grantResults) == true) permissionListener = null
  }
}
