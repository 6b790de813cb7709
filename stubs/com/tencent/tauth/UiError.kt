// Stand-in for the QQ open SDK's UiError (com.tencent.tauth): why a QQ call failed.
package com.tencent.tauth

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)
