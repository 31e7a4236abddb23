/*
 * Turns one JSON request naming a method and a params string into a call on TapCoreUEBridge or
 * TapEventUEBridge, and returns a JSON status string. route decodes the request into RouteRequest
 * and looks the name up in RouteMethod. It then checks that entry's flags against the activity,
 * params and callback it was given, and dispatches in a when block. Each branch either returns the
 * string the bridge call returns or builds one with the private response helpers. Early validation
 * failures and exceptions thrown while routing both come back as a success:false object instead of
 * propagating.
 */
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import android.util.Log
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * TapCore UE 统一路由管理器
 *
 * 将 UE Bridge 调用统一为一个入口，请求以 JSON 描述方法名和参数
 *
 * 使用方式：
 * ```java
 * TapCoreUERouter.route(
 *     activity,
 *     "{\"method\":\"logEvent\",\"params\":\"{...}\"}",
 *     null  // 异步调用时传 callback
 * );
 * ```
 */
internal object TapCoreUERouter {

    /**
     * Shared tag for both android Log and TapLogger output.
     */
    private const val TAG = "TapCoreUERouter"

    /**
     * 方法类型枚举
     */
    enum class RouteMethod(val methodName: String, val requiresActivity: Boolean = false, val requiresParams: Boolean = false, val isAsync: Boolean = false) {
        // 核心功能
        INIT("init", requiresActivity = true, requiresParams = true),
        /**
         * route checks these flags before dispatch: requiresActivity rejects a null activity,
         * requiresParams rejects null or empty params, and isAsync rejects a null callback; this
         * entry is the only one with isAsync set.
         */
        ADD_INIT_CALLBACK("addInitCallback", isAsync = true),
        IS_INITIALIZED("isInitialized"),
        UPDATE_LANGUAGE("updateLanguage", requiresParams = true),
        SET_PLATFORM_AND_VERSION("setPlatformAndVersion", requiresParams = true),
        SET_SDK_ARTIFACT("setSDKArtifact", requiresParams = true),

        // 用户功能
        SEND_OPEN_LOG("sendOpenLog", requiresParams = true),
        SET_USER_ID("setUserId", requiresParams = true),
        CLEAR_USER("clearUser"),
        GET_DEVICE_ID("getDeviceId"),

        // 事件功能
        LOG_EVENT("logEvent", requiresParams = true),
        LOG_PURCHASE_EVENT("logPurchaseEvent", requiresParams = true),

        // 设备属性
        DEVICE_INITIALIZE("deviceInitialize", requiresParams = true),
        DEVICE_UPDATE("deviceUpdate", requiresParams = true),
        DEVICE_ADD("deviceAdd", requiresParams = true),

        // 用户属性
        USER_INITIALIZE("userInitialize", requiresParams = true),
        USER_UPDATE("userUpdate", requiresParams = true),
        USER_ADD("userAdd", requiresParams = true),

        // 通用属性
        ADD_COMMON_PROPERTY("addCommonProperty", requiresParams = true),
        ADD_COMMON_PROPERTIES("addCommonProperties", requiresParams = true),
        CLEAR_COMMON_PROPERTY("clearCommonProperty", requiresParams = true),
        CLEAR_COMMON_PROPERTIES("clearCommonProperties", requiresParams = true),
        /**
         * Entries without requiresParams accept a missing params field, and their branches never
         * read params.
         */
        CLEAR_ALL_COMMON_PROPERTIES("clearAllCommonProperties"),

        // 其他功能
        SET_OAID("setOAID", requiresParams = true),
        LOG_DEVICE_LOGIN("logDeviceLogin"),
        REGISTER_DYNAMIC_PROPERTIES("registerDynamicProperties");

        companion object {
            /**
             * Exact, case-sensitive match on methodName, so "LogEvent" finds nothing; route
             * reports a null result as an unknown method.
             */
            fun fromString(methodName: String): RouteMethod? {
                return values().find { it.methodName == methodName }
            }

            /**
             * 获取所有支持的方法名列表
             */
            fun getAllMethodNames(): List<String> {
                // Names come back in enum declaration order.
                return values().map { it.methodName }
            }
        }
    }

    /**
     * 路由请求参数类
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String?
    )

    /**
     * 统一路由方法
     * @param activity Activity实例 (可选，取决于方法类型)
     * @param requestJson 路由请求 JSON，包含 method 和 params 字段
     * @param callback UE回调接口 (可选，异步调用时需要)
     * @return 返回JSON字符串结果
     */
    @JvmStatic
    fun route(activity: Activity?, requestJson: String,callback: EngineBridgeCallback?): String {
        /**
         * Returns inside this try leave route directly, while a JSONException from params parsing
         * or an exception from a bridge call falls to the catch below.
         */
        return try {
            Log.i(TAG, "========================================")

            // 记录请求日志
            Log.i(TAG, "Routing request: $requestJson")
            TapLogger.logi(TAG, "Routing request: $requestJson")

            // 空字符串或解析失败时得到 null
            val request: RouteRequest? = if (requestJson.isEmpty()) {
                null
            } else {
                try {
                    // Malformed JSON or a missing method field makes decoding throw, which is
                    // logged and mapped to null.
                    TapJson.json.decodeFromString<RouteRequest>(requestJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            }
            // An empty input string and a decode failure produce the same error message.
            if (request == null) {
                return createErrorResponse("Failed to parse route request")
            }

            val methodName = request.method
            val params = request.params

            // Only the first 100 characters of params are logged; null params prints as "null".
            Log.i(TAG, "Method: $methodName, Params: ${params?.take(100)}")

            val method = RouteMethod.fromString(methodName)
            if (method == null) {
                return createErrorResponse("Unknown method: $methodName")
            }

            // 参数验证
            if (method.requiresActivity && activity == null) {
                // Checks run in order activity, params, callback, and the first failure wins: INIT
                // with a null activity and empty params reports the Activity error.
                return createErrorResponse("Activity is required for ${method.methodName} method")
            }

            // Every branch below that uses params!! belongs to an entry with requiresParams set,
            // so those assertions cannot throw here; INIT's activity!! is covered the same way. A
            // params value of " " passes this check.
            if (method.requiresParams && params.isNullOrEmpty()) {
                return createErrorResponse("Params is required for ${method.methodName} method")
            }

            if (method.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${method.methodName}")
            }

            // The when has no else because it covers every RouteMethod entry, so a new enum entry
            // needs a new branch here. Each branch's value becomes the returned response string.
            val result = when (method) {
                // 核心功能
                RouteMethod.INIT -> {
                    TapCoreUEBridge.init(activity!!, params!!)
                }

                RouteMethod.ADD_INIT_CALLBACK -> {
                    // This null check lets callback be passed as a non-null value; the isAsync
                    // check above has already rejected null for this method.
                    if (callback == null) {
                        return createErrorResponse("Callback is required for addInitCallback")
                    }
                    TapCoreUEBridge.addInitCallback(callback)
                    // The response only reports that the callback was handed over, not the
                    // initialization outcome.
                    createAsyncResponse()
                }

                RouteMethod.IS_INITIALIZED -> {
                    val isInit = TapCoreUEBridge.isInitialized()
                    // The Boolean is sent as a quoted string, giving
                    // {"success":true,"data":"true"}.
                    createSuccessResponse(isInit.toString())
                }

                RouteMethod.UPDATE_LANGUAGE -> {
                    // "2" gives 2, while "en" or " 2" gives null and returns an invalid-language
                    // error without calling the bridge.
                    val language = params!!.toIntOrNull()
                    if (language != null) {
                        TapCoreUEBridge.updateLanguage(language)
                    } else {
                        return createErrorResponse("Invalid language code: $params")
                    }
                }

                RouteMethod.SET_PLATFORM_AND_VERSION -> {
                    // A params string that is not a JSON object makes JSONObject throw, and the
                    // outer catch returns "Route error: ...". Missing keys default to an empty
                    // string.
                    val json = JSONObject(params!!)
                    val platform = json.optString("platform", "")
                    val version = json.optString("version", "")
                    TapCoreUEBridge.setPlatformAndVersion(platform, version)
                }

                RouteMethod.SET_SDK_ARTIFACT -> {
                    val json = JSONObject(params!!)
                    val artifact = json.optString("artifact", "")
                    TapCoreUEBridge.setSDKArtifact(artifact)
                }

                // 用户功能
                RouteMethod.SEND_OPEN_LOG -> {
                    val json = JSONObject(params!!)
                    TapCoreUEBridge.sendOpenLog(
                        json.optString("project", ""),
                        json.optString("version", ""),
                        json.optString("action", ""),
                        json.optString("properties", "")
                    )
                }

                RouteMethod.SET_USER_ID -> {
                    val json = JSONObject(params!!)
                    val userId = json.optString("userId", "")
                    // An empty or missing properties field selects the one-argument setUserID, and
                    // any other value selects the two-argument form.
                    json.optString("properties", "").takeIf { it.isNotEmpty() }
                        ?.let { TapEventUEBridge.setUserID(userId, it) }
                        ?: TapEventUEBridge.setUserID(userId)
                }

                RouteMethod.CLEAR_USER -> {
                    TapEventUEBridge.clearUser()
                }

                RouteMethod.GET_DEVICE_ID -> {
                    val deviceId = TapEventUEBridge.getDeviceId()
                    createSuccessResponse(deviceId)
                }

                // 事件功能
                RouteMethod.LOG_EVENT -> {
                    val json = JSONObject(params!!)
                    TapEventUEBridge.logEvent(
                        json.optString("eventName", ""),
                        json.optString("properties", "").takeIf { it.isNotEmpty() }
                    )
                }

                RouteMethod.LOG_PURCHASE_EVENT -> {
                    // The raw params string is forwarded without parsing here, as in the property
                    // branches below that pass params directly.
                    TapEventUEBridge.logPurchasedEvent(params)
                }

                // 设备属性
                RouteMethod.DEVICE_INITIALIZE -> {
                    TapEventUEBridge.deviceInitialize(params)
                }

                RouteMethod.DEVICE_UPDATE -> {
                    TapEventUEBridge.deviceUpdate(params)
                }

                RouteMethod.DEVICE_ADD -> {
                    TapEventUEBridge.deviceAdd(params)
                }

                // 用户属性
                RouteMethod.USER_INITIALIZE -> {
                    TapEventUEBridge.userInitialize(params)
                }

                RouteMethod.USER_UPDATE -> {
                    TapEventUEBridge.userUpdate(params)
                }

                RouteMethod.USER_ADD -> {
                    TapEventUEBridge.userAdd(params)
                }

                // 通用属性
                RouteMethod.ADD_COMMON_PROPERTY -> {
                    val json = JSONObject(params!!)
                    // optString without a default yields "" for a missing key and converts
                    // non-string values to text, so {"key":"level","value":5} passes "level" and
                    // "5".
                    val key = json.optString("key")
                    val value = json.optString("value")

                    TapEventUEBridge.addCommonProperty(key, value)
                }

                RouteMethod.ADD_COMMON_PROPERTIES -> {
                    TapEventUEBridge.addCommonProperties(params)
                }

                RouteMethod.CLEAR_COMMON_PROPERTY -> {
                    val json = JSONObject(params!!)
                    val key = json.optString("key")
                    TapEventUEBridge.clearCommonProperty(key)
                }

                RouteMethod.CLEAR_COMMON_PROPERTIES -> {
                    val json = JSONObject(params!!)
                    // keys is read as a string, so an array value reaches the bridge as its JSON
                    // text: {"keys":["a","b"]} passes ["a","b"].
                    val keysJson = json.optString("keys")
                    TapEventUEBridge.clearCommonProperties(keysJson)
                }

                RouteMethod.CLEAR_ALL_COMMON_PROPERTIES -> {
                    TapEventUEBridge.clearAllCommonProperties()
                }

                // 其他功能
                RouteMethod.SET_OAID -> {
                    val json = JSONObject(params!!)
                    val oaid = json.optString("oaid")

                    TapEventUEBridge.setOAID(oaid)
                }

                RouteMethod.LOG_DEVICE_LOGIN -> {
                    TapEventUEBridge.logDeviceLoginEvent()
                }

                RouteMethod.REGISTER_DYNAMIC_PROPERTIES -> {
                    TapEventUEBridge.registerDynamicProperties()
                }

            }
            // The full result string is logged to android Log, but TapLogger records only the
            // method name.
            Log.i(TAG, "Route success: ${method.methodName}, result: $result")

            Log.i(TAG, "========================================")
            TapLogger.logi(TAG, "Route success: ${method.methodName}")
            result

        } catch (e: Exception) {
            // Only Exception subclasses are caught here; an Error still propagates to the caller.
            Log.i(TAG, "Route error: ${e.message}")
            Log.i(TAG, "========================================")
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            createErrorResponse("Route error: ${e.message}")
        }
    }


    /**
     * 创建错误响应
     */
    private fun createErrorResponse(message: String): String {
        // Quotes and escapes the message as a JSON string literal.
        val escapedMessage = JSONObject.quote(message)
        // The message is inserted already quoted, so the message Unknown method: a"b becomes
        // {"success":false,"message":"Unknown method: a\"b"}.
        return "{\"success\":false,\"message\":$escapedMessage}"
    }

    /**
     * 创建成功响应
     */
    private fun createSuccessResponse(): String {
        return "{\"success\":true}"
    }

    /**
     * 创建带数据的成功响应
     */
    private fun createSuccessResponse(data: String): String {
        // data is placed between literal quotes as given, so both booleans and device IDs reach
        // the caller as JSON strings; for example, abc gives {"success":true,"data":"abc"}.
        return "{\"success\":true,\"data\":\"$data\"}"
    }

    /**
     * 创建异步方法响应
     */
    private fun createAsyncResponse(): String {
        // Used only by the addInitCallback branch, after the callback has been passed to
        // TapCoreUEBridge.
        return "{\"success\":true,\"async\":true}"
    }
}
