// Stand-in for the Weibo SDK's UiError (com.sina.weibo.sdk.common): why a share failed.
package com.sina.weibo.sdk.common

class UiError(val errorCode: Int, val errorMessage: String?)
