/*
 * Bundles a file chooser Intent with its accepted types, multi-select flag and capture flag.
 */
package com.seltetra.loopitapp.webviewpool

import android.content.Intent

data class FileChooserRequest(
    val intent: Intent,
    val acceptTypes: List<String> = emptyList(),
    val allowMultiple: Boolean = false,
    val captureEnabled: Boolean = false
)
