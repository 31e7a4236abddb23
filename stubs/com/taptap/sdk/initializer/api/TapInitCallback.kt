// Stand-in for the platform SDK's init callback.
package com.taptap.sdk.initializer.api

interface TapInitCallback {
    fun onInitSuccess()

    fun onInitFail(errorCode: Int, errorMessage: String)
}
