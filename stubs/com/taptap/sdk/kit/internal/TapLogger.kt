// Stand-in for the platform SDK's logger: writes to android.util.Log.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logi(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        Log.e(tag, msg ?: throwable?.toString() ?: "", throwable)
    }
}
