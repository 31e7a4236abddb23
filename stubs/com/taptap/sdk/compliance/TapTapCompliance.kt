// Stand-in for the platform SDK's anti-addiction service, which sits behind a real-name check that
// cannot happen here. It answers as the service does for a user whose real-name verification is
// not done, so the game's gate stays in force: startup reports 9002, payments are refused.
package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CopyOnWriteArrayList

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

/**
 * What the service decided for the current user. Only test code changes it, to reach the game's
 * other results; no start, setting or run path does.
 */
internal object ComplianceVerdict {
    var code = 9002
    var ageRange = -1
    var remainingTime = 0
    var accessToken = ""
}

object TapTapCompliance {
    private const val TAG = "TapTapCompliance"
    private val callbacks = CopyOnWriteArrayList<TapTapComplianceCallback>()
    private var showSwitchAccount = false
    private var userId: String? = null

    internal fun configure(options: TapTapComplianceOptions) {
        setShowSwitchAccount(options.showSwitchAccount)
        TapComplianceInternal.setUseAgeRange(options.useAgeRange)
    }

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        callbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        callbacks.remove(callback)
    }

    @JvmStatic
    fun setShowSwitchAccount(show: Boolean) {
        showSwitchAccount = show
        TapLogger.logi(TAG, "showSwitchAccount=$show")
    }

    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        this.userId = userId
        val code = ComplianceVerdict.code
        TapLogger.logi(TAG, "startup userId=$userId -> $code")
        runOnMain { callbacks.forEach { it.onComplianceResult(code, null) } }
    }

    @JvmStatic
    fun exit() {
        TapLogger.logi(TAG, "exit userId=$userId")
        userId = null
    }

    @JvmStatic
    fun checkPaymentLimit(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>) {
        runOnMain {
            callback.onSuccess(CheckPaymentResult(false, "Real-name verification not done",
                "Payments are unavailable until real-name verification is done"))
        }
    }

    @JvmStatic
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) {
        TapLogger.logi(TAG, "submitPayment amount=$amount")
        callback.onSuccess(JsonObject(emptyMap()))
    }

    @JvmStatic
    fun getAgeRange(): Int = ComplianceVerdict.ageRange

    @JvmStatic
    fun getRemainingTime(): Int = ComplianceVerdict.remainingTime

    @JvmStatic
    fun getCurrentAccessToken(): String = ComplianceVerdict.accessToken
}
