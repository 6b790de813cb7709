// Stand-in for the GDTAction SDK's ActionUtils (com.qq.gdt.action), reached by reflection from
// GDTActionModule: the predefined register and login actions, logged under the tag "GDTAction";
// they throw until GDTAction.init has run.
package com.qq.gdt.action

import android.util.Log

object ActionUtils {
  @JvmStatic
  fun onRegister(method: String, success: Boolean) {
    GDTAction.requireInit("onRegister")
    Log.i(GDTAction.TAG, "onRegister: method=$method success=$success")
  }

  @JvmStatic
  fun onLogin(method: String, success: Boolean) {
    GDTAction.requireInit("onLogin")
    Log.i(GDTAction.TAG, "onLogin: method=$method success=$success")
  }
}
