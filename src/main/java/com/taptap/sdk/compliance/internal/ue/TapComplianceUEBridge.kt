/*
 * Exposes compliance operations to an engine-side caller through static methods that take JSON
 * parameter strings and return JSON envelope strings. Each method parses its input with org.json,
 * calls TapTapCompliance or TapComplianceInternal, and wraps the outcome through safeExecute so
 * that any exception becomes a {"success":false} envelope instead of escaping. Payment methods
 * answer twice: they return an async marker at once and later pass the final envelope to the given
 * EngineBridgeCallback. The only shared state is registeredCallback, set by register and cleared
 * by unregister, whose events go on to TapComplianceUERouter.
 */
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

/**
 * TapTap Compliance Bridge 实现
 * TapTap Compliance bridge implementation
 */
object TapComplianceUEBridge {

    /**
     * Log tag shared by every message this bridge writes through TapLogger.
     */
    private const val TAG = "TapComplianceUEBridge"

    // ==================== Callback Reference ====================

    // Kept so that it can be unregistered later
    private var registeredCallback: TapTapComplianceCallback? = null

    // ==================== Callback Management ====================

    /**
     * 注册合规回调
     * Register compliance callback
     */
    @JvmStatic
    fun registerComplianceCallback(): String {
        // Runs inside safeExecute, so a failure while building or registering the callback comes
        // back as an error envelope rather than an exception.
        return safeExecute("registerComplianceCallback") {
            TapLogger.logi(TAG, "registerComplianceCallback: registering native compliance callback")

            val callback = object : TapTapComplianceCallback {
                override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
                    // A null extra is forwarded as an empty string, not "{}". Otherwise each entry
                    // is copied into a JSONObject, so a map of code to 1 is sent as {"code":1}.
                    TapLogger.logi(TAG, "onComplianceResult: code=$code, extra=$extra")
                    // 将 extra 序列化为 JSON 字符串
                    val extraJson = extra?.let {
                        val obj = JSONObject()
                        it.forEach { (key, value) -> obj.put(key, value) }
                        obj.toString()
                    } ?: ""

                    // 通过 Router 转发给 UE
                    TapComplianceUERouter.nativeOnComplianceEvent(code, extraJson)
                }
            }

            // Only one reference is held. A second register call replaces it, so unregister then
            // removes only the most recent callback.
            registeredCallback = callback
            // The reference is stored before the SDK registration, so unregister can find it as
            // soon as the callback is live.
            TapTapCompliance.registerComplianceCallback(callback)
            TapLogger.logi(TAG, "registerComplianceCallback: native compliance callback registered")
            createSuccessResponse()
        }
    }

    /**
     * 取消注册合规回调
     * Unregister compliance callback
     */
    @JvmStatic
    fun unregisterComplianceCallback(): String {
        return safeExecute("unregisterComplianceCallback") {
            // With nothing registered this still ends in a success envelope, so repeated
            // unregister calls are harmless.
            registeredCallback?.let {
                TapTapCompliance.unregisterComplianceCallback(it)
                // Clearing the field makes a following unregister take the skip branch instead of
                // unregistering the same object twice.
                registeredCallback = null
                TapLogger.logi(TAG, "unregisterComplianceCallback: callback unregistered")
            } ?: run {
                TapLogger.logi(TAG, "unregisterComplianceCallback: no callback registered, skipping")
            }
            createSuccessResponse()
        }
    }

    // ==================== Configuration ====================

    /**
     * 设置是否显示切换账号按钮
     * Set whether to show account switch button
     *
     * @param paramsJson JSON 格式参数: {"showSwitchAccount": true/false}
     *                   JSON format parameters: {"showSwitchAccount": true/false}
     */
    @JvmStatic
    fun setShowSwitchAccount(paramsJson: String): String {
        return safeExecute("setShowSwitchAccount") {
            // Malformed JSON makes this constructor throw, and safeExecute turns that into an
            // error such as "Error: ..." with the parser's message.
            val json = JSONObject(paramsJson)
            // A missing key defaults to false, so "{}" hides the switch-account button.
            val showSwitchAccount = json.optBoolean("showSwitchAccount", false)
            TapLogger.logi(TAG, "setShowSwitchAccount: $showSwitchAccount")
            TapTapCompliance.setShowSwitchAccount(showSwitchAccount)
            TapLogger.logi(TAG, "setShowSwitchAccount: success")
            createSuccessResponse()
        }
    }

    /**
     * 设置是否使用 AgeRange 模式
     * Set whether to use AgeRange mode
     *
     * @param paramsJson JSON 格式参数: {"useAgeRange": true/false}
     */
    @JvmStatic
    fun setUseAgeRange(paramsJson: String): String {
        return safeExecute("setUseAgeRange") {
            val json = JSONObject(paramsJson)
            // Unlike setShowSwitchAccount, a missing key defaults to true here, so "{}" turns
            // AgeRange mode on. The value goes to TapComplianceInternal, not the public facade.
            val useAgeRange = json.optBoolean("useAgeRange", true)
            TapLogger.logi(TAG, "setUseAgeRange: $useAgeRange")
            TapComplianceInternal.setUseAgeRange(useAgeRange)
            TapLogger.logi(TAG, "setUseAgeRange: success")
            createSuccessResponse()
        }
    }

    // ==================== Compliance Control ====================

    /**
     * 启动合规流程
     * Start compliance flow
     *
     * @param activity 当前 Activity
     * @param paramsJson JSON 格式参数: {"userId": "xxx"}
     */
    @JvmStatic
    fun startup(activity: Activity, paramsJson: String): String {
        return safeExecute("startup") {
            // A dead Activity is rejected before parsing. return@safeExecute leaves only the
            // lambda and hands back the error envelope.
            if (activity.isDestroyed || activity.isFinishing) {
                return@safeExecute createErrorResponse("Activity is destroyed or finishing")
            }

            val json = JSONObject(paramsJson)
            // A missing key yields "", and isBlank also rejects whitespace-only ids such as "  ",
            // so both produce the "userId is required" error.
            val userId = json.optString("userId", "")
            TapLogger.logi(TAG, "startup: userId=$userId")

            if (userId.isBlank()) {
                createErrorResponse("userId is required")
            } else {
                // Success is returned right after runOnMain is called, without any result from
                // TapTapCompliance.startup.
                runOnMain {
                    TapTapCompliance.startup(activity, userId)
                }
                TapLogger.logi(TAG, "startup: compliance flow started")
                createSuccessResponse()
            }
        }
    }

    /**
     * 退出
     * Exit
     */
    @JvmStatic
    fun exit(): String {
        return safeExecute("exit") {
            TapLogger.logi(TAG, "exit: exiting compliance")
            TapTapCompliance.exit()
            TapLogger.logi(TAG, "exit: success")
            createSuccessResponse()
        }
    }

    // ==================== Payment ====================

    /**
     * 检查支付限制
     * Check payment limit
     *
     * @param activity 当前 Activity
     * @param paramsJson JSON 格式参数: {"amount": 300}
     */
    @JvmStatic
    fun checkPaymentLimit(activity: Activity, paramsJson: String, callback: EngineBridgeCallback): String {
        // The caller gets two answers: the async marker returned below, and a later success or
        // error envelope through callback.onResult.
        return safeExecute("checkPaymentLimit") {
            if (activity.isDestroyed || activity.isFinishing) {
                return@safeExecute createErrorResponse("Activity is destroyed or finishing")
            }

            val json = JSONObject(paramsJson)
            // A missing amount becomes 0. optInt also coerces numbers and numeric strings, so
            // 300.7 gives 300.
            val amount = json.optInt("amount", 0)
            TapLogger.logi(TAG, "checkPaymentLimit: amount=$amount")

            runOnMain {
                TapTapCompliance.checkPaymentLimit(activity, amount, object : TapTapCallback<CheckPaymentResult> {
                    override fun onSuccess(result: CheckPaymentResult) {
                        TapLogger.logi(TAG, "checkPaymentLimit success: status=${result.status}, title=${result.title}")
                        val dataJson = JSONObject().apply {
                            // The boolean status is sent as 1 or 0, so a passing check yields
                            // {"success":true,"data":{"status":1,"title":...,"description":...}}.
                            put("status", if (result.status) 1 else 0)
                            put("title", result.title)
                            put("description", result.description)
                        }.toString()
                        callback.onResult(createSuccessResponse(dataJson))
                    }

                    override fun onFail(exception: TapTapException) {
                        TapLogger.loge(TAG, "checkPaymentLimit failed: ${exception.message}", exception)
                        // A null exception message falls back to a fixed text, so the envelope
                        // always has a message.
                        callback.onResult(createErrorResponse(exception.message ?: "checkPaymentLimit failed"))
                    }
                })
            }
            // Returned before the limit check reports back. Only a thrown exception or a dead
            // Activity replaces it with an error.
            createAsyncResponse()
        }
    }

    /**
     * 提交支付
     * Submit payment
     *
     * @param paramsJson JSON 格式参数: {"amount": 300}
     */
    @JvmStatic
    fun submitPayment(paramsJson: String, callback: EngineBridgeCallback): String {
        return safeExecute("submitPayment") {
            val json = JSONObject(paramsJson)
            val amount = json.optInt("amount", 0)
            TapLogger.logi(TAG, "submitPayment: amount=$amount")


            // Unlike checkPaymentLimit, this call is made directly on the calling thread, not
            // inside runOnMain.
            TapTapCompliance.submitPayment(amount, object : TapTapCallback<JsonElement> {
                override fun onSuccess(result: JsonElement) {
                    TapLogger.logi(TAG, "submitPayment success")
                    // The JsonElement result is not passed on, so success carries no data field.
                    callback.onResult(createSuccessResponse())
                }

                override fun onFail(exception: TapTapException) {
                    TapLogger.loge(TAG, "submitPayment failed: ${exception.message}", exception)
                    callback.onResult(createErrorResponse(exception.message ?: "submitPayment failed"))
                }
            })
            createAsyncResponse()
        }
    }

    // ==================== Query ====================

    /**
     * 获取当前用户的 AgeRange
     * Get current user's AgeRange
     */
    @JvmStatic
    fun getAgeRange(): String {
        return safeExecute("getAgeRange") {
            val ageRange = TapTapCompliance.getAgeRange()
            TapLogger.logi(TAG, "getAgeRange: $ageRange")
            val dataJson = JSONObject().apply {
                // The age range is nested under "data", giving
                // {"success":true,"data":{"ageRange":...}}.
                put("ageRange", ageRange)
            }.toString()
            createSuccessResponse(dataJson)
        }
    }

    /**
     * 获取当前用户的剩余游戏时间
     * Get current user's remaining play time
     */
    @JvmStatic
    fun getUserRemainTime(): String {
        return safeExecute("getUserRemainTime") {
            val remainTime = TapTapCompliance.getRemainingTime()
            TapLogger.logi(TAG, "getUserRemainTime: $remainTime")
            val dataJson = JSONObject().apply {
                // Same envelope shape as getAgeRange, with the value under "remainTime".
                put("remainTime", remainTime)
            }.toString()
            createSuccessResponse(dataJson)
        }
    }

    /**
     * 获取 Access Token
     * Get access token
     */
    @JvmStatic
    fun getCurrentAccessToken(): String {
        return safeExecute("getCurrentAccessToken") {
            val token = TapTapCompliance.getCurrentAccessToken()
            // Only the first 10 characters of the token reach the log, but the full token is
            // returned in the envelope.
            TapLogger.logi(TAG, "getCurrentAccessToken: ${token.take(10)}...")
            val dataJson = JSONObject().apply {
                put("token", token)
            }.toString()
            createSuccessResponse(dataJson)
        }
    }

    // ==================== Internal Methods ====================

    /**
     * 安全执行方法，统一错误处理
     * Safely execute method with unified error handling
     */
    private inline fun safeExecute(methodName: String, block: () -> String): String {
        // Only Exception is caught, so an Error still propagates. A null message yields "Error:
        // null".
        return try {
            block()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 创建成功响应
     * Create success response
     */
    private fun createSuccessResponse(): String {
        // Fixed literal used by calls that return no payload.
        return """{"success":true}"""
    }

    /**
     * 创建带数据的成功响应
     * Create success response with data
     */
    private fun createSuccessResponse(data: String): String {
        // data is spliced in unquoted, so it must already be valid JSON. Every caller here passes
        // a JSONObject.toString().
        return """{"success":true,"data":$data}"""
    }

    /**
     * 创建异步操作响应
     * Create async operation response
     */
    private fun createAsyncResponse(): String {
        // The async flag tells the caller to wait for the EngineBridgeCallback instead of treating
        // this as the final result.
        return """{"success":true,"async":true}"""
    }

    /**
     * 创建错误响应
     * Create error response
     */
    private fun createErrorResponse(message: String): String {
        // Quotes and escapes the message as a JSON string literal
        val safeMessage = JSONObject.quote(message)
        // The quoted form already includes the surrounding quotes, so a message a"b becomes
        // {"success":false,"message":"a\"b"}.
        return """{"success":false,"message":$safeMessage}"""
    }
}
