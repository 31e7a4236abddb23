// Stand-in for the platform SDK's compliance helpers.
package com.taptap.sdk.compliance.extensions

import android.os.Handler
import android.os.Looper

/** Posts the block to the main looper. */
fun runOnMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
