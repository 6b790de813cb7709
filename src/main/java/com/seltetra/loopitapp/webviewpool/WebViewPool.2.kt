package com.seltetra.loopitapp.webviewpool

/**
 * File-private, so other files in this package can declare their own TAG.
 */
private const val TAG = "WebViewPool"
