// Stand-in for the platform SDK's core entry: keeps the options of the last init, hands module
// options to the analytics and compliance stand-ins, and tells each init callback once, on the
// main looper. Init fails when the client id or token is blank.
package com.taptap.sdk.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.kit.internal.TapLogger

object TapTapSdk {
    private const val TAG = "TapTapSdk"
    private const val INIT_FAILED = -1

    var options: TapTapSdkOptions? = null
        private set
    private var initError: String? = null
    private val waiting = mutableListOf<TapInitCallback>()

    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, vararg moduleOptions: Any) {
        options = sdkOptions
        initError = when {
            sdkOptions.clientId.isBlank() -> "clientId is blank"
            sdkOptions.clientToken.isBlank() -> "clientToken is blank"
            else -> null
        }
        for (option in moduleOptions) when (option) {
            is TapTapEventOptions -> TapTapEvent.options = option
            is TapTapComplianceOptions -> TapTapCompliance.configure(option)
        }
        TapLogger.logi(TAG, "init ${initError ?: "success"}: $sdkOptions")
        waiting.toList().also { waiting.clear() }.forEach(::tell)
    }

    @JvmStatic
    fun addInitCallback(callback: TapInitCallback) {
        if (options == null) waiting += callback else tell(callback)
    }

    fun isInitialized() = options != null && initError == null

    fun updateLanguage(language: TapTapLanguage) {
        options = options?.copy(language = language)
        TapLogger.logi(TAG, "language: $language")
    }

    private fun tell(callback: TapInitCallback) {
        val error = initError
        Handler(Looper.getMainLooper()).post {
            if (error == null) callback.onInitSuccess() else callback.onInitFail(INIT_FAILED, error)
        }
    }
}
