/*
 * Turns a JSON route request from the engine bridge into a call on TapLoginUEBridge and returns
 * that call's string result. The request is decoded into a method name and an optional params
 * string, and the name is matched to a RouteMethod entry. The entry's flags then decide whether an
 * Activity, params and a callback must be present. Every failure becomes a JSON string of the form
 * {"success":false,"message":...} instead of an exception: a null decode, an unknown name, a
 * missing requirement or anything thrown.
 */
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * TapLogin UE 路由入口
 * 融核UE桥接层的路由分发入口，负责解析路由请求并调用TapLoginUEBridge
 */
object TapLoginUERouter {
    private const val TAG = "TapLoginUERouter"

    /**
     * JvmStatic exposes route as a static method on the class, so Java or engine glue code can
     * call it without going through INSTANCE.
     */
    @JvmStatic
    fun route(
        activity: Activity?,
        requestJson: String,
        callback: EngineBridgeCallback?
    ): String {
        // The whole body sits inside try, so an exception from decoding or from the bridge goes
        // back to the caller as an error string.
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapLoginUERouter.route START")
            TapLogger.logi(TAG, "Activity: ${activity?.javaClass?.simpleName ?: "null"}")
            TapLogger.logi(TAG, "RequestJson: $requestJson")
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName ?: "null"}")

            TapLogger.logi(TAG, "Parsing route request...")
            // Decoding needs a "method" field, and "params" falls back to null when it is absent.
            // A null result and an exception thrown while decoding both end in an error response.
            val routeRequest = TapJson.decodeFromString<RouteRequest>(requestJson)

            if (routeRequest == null) {
                val error = "Failed to parse route request"
                TapLogger.loge(TAG, error)
                return createErrorResponse(error)
            }

            // 根据方法名确定路由方法
            val routeMethod = RouteMethod.fromString(routeRequest.method)
            // The match is exact and case-sensitive, so a method of "Logout" returns "Unknown
            // method: Logout".
            if (routeMethod == null) {
                return createErrorResponse("Unknown method: ${routeRequest.method}")
            }

            // 校验 Activity 是否存在这次可能引起的抛出异常
            if (routeMethod.requiresActivity && activity == null) {
                return createErrorResponse("Activity is required for ${routeMethod.methodName} method")
            }

            // 校验 params 是否存在这次可能引起的抛出异常
            if (routeMethod.requiresParams && routeRequest.params.isNullOrEmpty()) {
                return createErrorResponse("Params is required for ${routeMethod.methodName} method")
            }

            // 校验 callback 是否存在这次可能引起的抛出异常
            if (routeMethod.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${routeMethod.methodName}")
            }

            // 根据路由方法分发到对应的Bridge
            val result = when (routeMethod) {
                RouteMethod.LOGIN_WITH_SCOPES -> {
                    TapLoginUEBridge.loginWithScopes(
                        activity!!,
                        routeRequest.params!!,
                        callback!!
                    )
                }

                RouteMethod.LOGOUT -> {
                    TapLoginUEBridge.logout()
                }

                RouteMethod.GET_CURRENT_ACCOUNT -> {
                    TapLoginUEBridge.getCurrentAccount()
                }
            }

            TapLogger.logi(
                TAG,
                "Route success: ${routeMethod.methodName}"
            )
            // The bridge's string is returned as it is and is not wrapped in a success envelope.
            result
        } catch (e: Exception) {
            // Only Exception is caught, so Errors still propagate. If e.message is null, the text
            // reads "Route error: null".
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            createErrorResponse("Route error: ${e.message}")
        }
    }

    /**
     * 共享的路由数据类
     * @param method 方法名（必需）
     * @param params 参数（可选，某些方法可能不需要参数）
     */
    @Serializable
    internal data class RouteRequest(
        val method: String,
        val params: String? = null
    )

    /**
     * 路由方法枚举
     */
    @Suppress("unused")
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        /**
         * loginWithScopes
         */
        LOGIN_WITH_SCOPES(
            methodName = "loginWithScopes",
            requiresActivity = true,
            requiresParams = true,
            isAsync = true
        ),

        /**
         * logout
         */
        LOGOUT(
            methodName = "logout"
        ),

        /**
         * getCurrentAccount
         */
        GET_CURRENT_ACCOUNT(
            methodName = "getCurrentAccount"
        );

        companion object {
            /**
             * This is a linear search over all entries by methodName, and it returns null when
             * nothing matches.
             */
            fun fromString(methodName: String): RouteMethod? {
                return entries.firstOrNull { it.methodName == methodName }
            }
        }
    }

    // ==================== 响应创建方法 ====================

    /**
     * 创建成功响应
     */
    private fun createSuccessResponse(): String {
        return "{\"success\":true}"
    }

    /**
     * 创建成功响应（带数据）
     */
    private fun createSuccessResponse(data: String): String {
        return "{\"success\":true,\"data\":\"$data\"}"
    }

    /**
     * 创建异步方法响应
     */
    private fun createAsyncResponse(): String {
        return "{\"success\":true,\"async\":true}"
    }

    /**
     * 创建错误响应
     */
    private fun createErrorResponse(message: String): String {
        // Quotes and escapes the message as a JSON string literal.
        val safeMessage = JSONObject.quote(message)
        // JSONObject.quote adds the surrounding quotes itself, which is why no literal quotes
        // appear around the placeholder. For example, a message of a"b is inserted as "a\"b".
        return "{\"success\":false,\"message\":$safeMessage}"
    }
}
