package com.seltetra.loopitappcn

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileWriter

class DataReportFileModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "DataReportFileModule"
  }

  @ReactMethod
  fun appendToRelativeFile(relativePath: String, content: String, promise: Promise) {
    try {
      if (relativePath.contains("..")) {
        promise.reject("E_PATH_INVALID", "relativePath contains invalid segment")
        return
      }

      val externalRoot = reactApplicationContext.getExternalFilesDir(null)?.parentFile
        ?: run {
          promise.reject("E_STORAGE_UNAVAILABLE", "external storage root path unavailable")
          return
        }

      // Canonicalizing resolves "." parts and symlinks, so "logs/./a.txt" becomes root/logs/a.txt.
      // Because the check below adds a trailing separator, an empty relativePath that resolves to
      // the root itself is rejected.
      val targetFile = File(externalRoot, relativePath).canonicalFile
      val allowedRoot = externalRoot.canonicalFile

      if (!targetFile.path.startsWith(allowedRoot.path + File.separator)) {
        promise.reject("E_PATH_INVALID", "target path escaped package root")
        return
      }

      val parent = targetFile.parentFile
      if (parent != null && !parent.exists() && !parent.mkdirs()) {
        promise.reject("E_MKDIR_FAILED", "failed to create parent directory")
        return
      }

      // Append mode creates a missing file, and use closes the writer even if append throws.
      FileWriter(targetFile, true).use { writer ->
        writer.append(content)
      }

      promise.resolve("file://" + targetFile.absolutePath)
    } catch (e: Exception) {
      promise.reject("E_APPEND_FAILED", e.message, e)
    }
  }
}
