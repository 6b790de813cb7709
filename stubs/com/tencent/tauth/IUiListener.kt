// Stand-in for the QQ open SDK's IUiListener (com.tencent.tauth): the callbacks of a QQ call.
package com.tencent.tauth

interface IUiListener {
  fun onComplete(response: Any?)
  fun onError(error: UiError?)
  fun onCancel()
  fun onWarning(code: Int)
}
