package expo.modules.nativefeed.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * Feed logging through android.util.Log. Debug lines are written only in debuggable builds once
 * init has seen the app; warnings and errors always.
 */
object FeedLog {
    @Volatile
    private var debugEnabled = true

    fun init(context: Context) {
        debugEnabled = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    fun d(tag: String, message: String) {
        if (debugEnabled) Log.d(tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
