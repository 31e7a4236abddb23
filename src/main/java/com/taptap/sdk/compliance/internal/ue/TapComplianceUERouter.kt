package com.taptap.sdk.compliance.internal.ue

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * Compliance module routing handler for Unreal Engine.
 * Routes method calls from UE layer to registered TapSDK methods and invokes callbacks.
 *
 * Method Categories:
 * - Synchronous methods: return response immediately without callback
 * - Asynchronous methods: use EngineBridgeCallback for callback
 */
object TapComplianceUERouter {

    private const val TAG = "TapComplianceUERouter"

    /**
     * JNI native method to notify UE of compliance event.
     * @param code The event code
     * @param extraJson JSON string for extra data
     */
    @JvmStatic
    external fun nativeOnComplianceEvent(code: Int, extraJson: String?)

    /**
     * params stays a raw string and is handed to the bridge as is. It is null when the field is
     * absent from the request.
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String? = null,
    )

    /**
     * Route request from UE to corresponding TapSDK method.
     *
     * @param activity The current activity context
     * @param requestJson JSON string containing method name and params
     * @param callback EngineBridgeCallback for async methods
     * @return the result of the bridge method, or an error response
     */
    @JvmStatic
    fun route(
        activity: Activity?,
        requestJson: String,
        callback: EngineBridgeCallback?,
    ): String {
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapComplianceUERouter.route START")
            TapLogger.logi(TAG, "RequestJson: $requestJson")
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName ?: "null"}")

            // Parse failures are logged and treated as a missing request
            val request: RouteRequest? = if (requestJson.isEmpty()) {
                null
            } else {
                try {
                    TapJson.json.decodeFromString<RouteRequest>(requestJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            }
            // An empty requestJson and a body that fails to decode produce the same error
            // response.
            if (request == null) {
                return createErrorResponse("Failed to parse route request")
            }

            val methodName = request.method
            val params = request.params
            // Params are cut to their first 200 characters in the log.
            TapLogger.logi(TAG, "Method: $methodName, Params: ${params?.take(200)}")

            val routeMethod = RouteMethod.fromString(methodName)

            if (routeMethod == null) {
                return createErrorResponse("Unknown method: $methodName")
            }

            // Checks run in the order activity, params, callback, so only the first unmet
            // requirement is reported.
            if (routeMethod.requiresActivity && activity == null) {
                return createErrorResponse("Activity is required for ${routeMethod.methodName}")
            }

            // An empty params string is rejected the same as a missing one.
            if (routeMethod.requiresParams && params.isNullOrEmpty()) {
                return createErrorResponse("Params is required for ${routeMethod.methodName}")
            }

            if (routeMethod.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${routeMethod.methodName}")
            }

            // Each !! below relies on the checks above, which follow the RouteMethod flags. A
            // branch that dereferences activity, params or callback needs the matching flag set,
            // otherwise a null reaches !! and comes back as a "Route error" response from the
            // catch below.
            val result = when (routeMethod) {
                RouteMethod.REGISTER_COMPLIANCE_CALLBACK -> {
                    TapComplianceUEBridge.registerComplianceCallback()
                }

                RouteMethod.UNREGISTER_COMPLIANCE_CALLBACK -> {
                    TapComplianceUEBridge.unregisterComplianceCallback()
                }

                // Synchronous configuration methods
                RouteMethod.SET_SHOW_SWITCH_ACCOUNT -> {
                    TapComplianceUEBridge.setShowSwitchAccount(params!!)
                }

                RouteMethod.SET_USE_AGE_RANGE -> {
                    TapComplianceUEBridge.setUseAgeRange(params!!)
                }

                RouteMethod.STARTUP -> TapComplianceUEBridge.startup(activity!!, params!!)
                RouteMethod.EXIT -> TapComplianceUEBridge.exit()

                // Asynchronous methods
                RouteMethod.CHECK_PAYMENT_LIMIT ->
                    TapComplianceUEBridge.checkPaymentLimit(
                        activity!!,
                        params!!,
                        callback!!,
                    )

                RouteMethod.SUBMIT_PAYMENT -> 
                    TapComplianceUEBridge.submitPayment(params!!, callback!!)

                RouteMethod.GET_AGE_RANGE -> TapComplianceUEBridge.getAgeRange()
                RouteMethod.GET_USER_REMAIN_TIME -> TapComplianceUEBridge.getUserRemainTime()

                RouteMethod.GET_CURRENT_ACCESS_TOKEN -> TapComplianceUEBridge.getCurrentAccessToken()
            }

            // The access token must not be written to the log
            val loggedResult = if (routeMethod == RouteMethod.GET_CURRENT_ACCESS_TOKEN) "***" else result
            TapLogger.logi(TAG, "Route success: ${routeMethod.methodName}, result: $loggedResult")
            TapLogger.logi(TAG, "========================================")
            // The bridge result is returned unchanged. Only the logged copy of the access token is
            // masked.
            result
        } catch (e: Exception) {
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            TapLogger.logi(TAG, "========================================")
            createErrorResponse("Route error: ${e.message}")
        }
    }

    private fun createSuccessResponse(): String = """{"success":true}"""

    private fun createErrorResponse(message: String): String {
        // Quotes and escapes the message as a JSON string literal.
        val safeMessage = JSONObject.quote(message)
        return """{"success":false,"message":$safeMessage}"""
    }

    /**
     * Enum of all routable methods with their async flags
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false,
    ) {
        // Synchronous methods (return response immediately)
        REGISTER_COMPLIANCE_CALLBACK("registerComplianceCallback"),
        UNREGISTER_COMPLIANCE_CALLBACK("unregisterComplianceCallback"),
        SET_SHOW_SWITCH_ACCOUNT("setShowSwitchAccount", requiresParams = true),
        SET_USE_AGE_RANGE("setUseAgeRange", requiresParams = true),
        STARTUP("startup", requiresActivity = true, requiresParams = true),
        EXIT("exit"),

        // Asynchronous methods (use callback)
        CHECK_PAYMENT_LIMIT(
            "checkPaymentLimit",
            requiresActivity = true,
            requiresParams = true,
            isAsync = true,
        ),
        SUBMIT_PAYMENT(
            "submitPayment",
            requiresParams = true,
            isAsync = true,
        ),

        // Synchronous methods (return response immediately)
        GET_AGE_RANGE("getAgeRange"),
        GET_USER_REMAIN_TIME("getUserRemainTime"),
        GET_CURRENT_ACCESS_TOKEN("getCurrentAccessToken");

        companion object {
            /**
             * Matching is exact and case-sensitive. An unmatched name yields null, which route
             * reports as an unknown method.
             */
            fun fromString(methodName: String): RouteMethod? =
                entries.find { it.methodName == methodName }
        }
    }
}
