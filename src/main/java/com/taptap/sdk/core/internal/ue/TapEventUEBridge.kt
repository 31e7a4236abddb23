/*
 * Gives native C++ callers static JVM entry points, reached through JNI, that drive the
 * TapTapEvent analytics API and report the outcome as a small JSON status string instead of
 * letting exceptions escape. Most entry points follow the same path: log a start marker, check
 * their string arguments, parse any JSON text into a JSONObject or JSONArray, forward to one
 * TapTapEvent call, and build the reply with the private helpers at the bottom. Property text goes
 * through safeToJson, which turns malformed JSON into null rather than an error, so most calls
 * still go ahead without properties. The object holds no state beyond its log tag.
 * registerDynamicProperties is the one path where control later flows back, when TapTapEvent asks
 * the installed callback to pull properties from the native side.
 */
package com.taptap.sdk.core.internal.ue

import android.util.Log
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Unreal Engine 桥接类 - 统一管理器
 *
 * 所有 UE C++ 代码通过 JNI 直接调用静态方法
 */
object TapEventUEBridge {

    /**
     * Shared by the platform Log calls and the TapLogger calls, so every message from this bridge
     * can be filtered under one tag.
     */
    private const val TAG = "TapEventUEBridge"

    // ========== 用户 ID 管理 ==========

    @JvmStatic
    fun setUserID(userId: String): String {
        // The only check is for an empty id. A whitespace-only id such as "   " passes and is
        // forwarded unchanged. An empty id returns {"success":false,"message":"UserId is empty"},
        // and a forwarded id returns {"success":true}.
        val methodName = "setUserID"
        // The early return inside the try block exits the whole function with the error string,
        // and its also block logs exactly the text the native caller receives.
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            if (userId.isEmpty()) {
                return createErrorResponse("UserId is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            TapTapEvent.setUserId(userId)
            TapLogger.logi(TAG, "User ID set: $userId")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            // Each failure is logged twice: once to the platform log at info level with a "!!!"
            // marker, and once through TapLogger at error level with the exception attached. The
            // JSONException branch comes first so JSON failures get the "JSON parse error:"
            // prefix, and every other exception falls to the general "Error:" branch. This pattern
            // repeats in every entry point below.
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * This overload makes the same empty-id check as the one above, then sends the parsed
     * properties along with the id in a single TapTapEvent call.
     */
    @JvmStatic
    fun setUserID(userId: String, propertiesJson: String): String {
        val methodName = "setUserID"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            if (userId.isEmpty()) {
                return createErrorResponse("UserId is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            // Malformed JSON becomes null, and the user id is still set, without properties.
            val properties = safeToJson(propertiesJson)
            TapTapEvent.setUserId(userId, properties)
            TapLogger.logi(TAG, "User ID set with properties: $userId")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Takes no input, so the reply is success unless TapTapEvent.clearUser throws. In that case
     * the message becomes "Error: " followed by the exception text.
     */
    @JvmStatic
    fun clearUser(): String {
        val methodName = "clearUser"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            TapTapEvent.clearUser()
            TapLogger.logi(TAG, "User cleared")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Unlike the other entry points, this returns the bare device id rather than a JSON status and
     * writes no start or end markers. A null id and any exception both become "", so the native
     * side cannot tell a missing id from a failure.
     */
    @JvmStatic
    fun getDeviceId(): String {
        return try {
            val deviceId = TapTapEvent.getDeviceId() ?: ""
            TapLogger.logi(TAG, "Device ID: $deviceId")
            deviceId
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getDeviceId error: ${e.message}", e)
            ""
        }
    }

    // ========== 事件上报 ==========

    @JvmStatic
    fun logEvent(name: String, propertiesJson: String?): String {
        // The event name must contain at least one non-whitespace character. Properties are
        // optional: null skips parsing and malformed text becomes null, and in both cases the
        // event is still logged without properties. For example, logEvent("level_up", "{bad")
        // returns {"success":true}.
        val methodName = "logEvent"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            if (name.isBlank()) {
                return createErrorResponse("Event name is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            // The safe call stops on null, so safeToJson, which needs a non-null String, only ever
            // sees actual text.
            val properties = propertiesJson?.let { safeToJson(propertiesJson) }
            TapTapEvent.logEvent(name, properties)
            TapLogger.logi(TAG, "Event logged: $name")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Takes no arguments and does no checks, so success depends only on
     * TapTapEvent.logDeviceLoginEvent returning normally.
     */
    @JvmStatic
    fun logDeviceLoginEvent(): String {
        val methodName = "logDeviceLoginEvent"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            TapTapEvent.logDeviceLoginEvent()
            TapLogger.logi(TAG, "Device login event logged")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ========== 设备属性 ==========

    @JvmStatic
    fun deviceInitialize(propertiesJson: String?): String {
        // Does no validation at all. Null or malformed JSON is passed on as null properties, and
        // the bridge reports success as long as TapTapEvent.deviceInitialize does not throw.
        // deviceUpdate, deviceAdd and the three user methods below have the same shape and differ
        // only in the TapTapEvent call they make.
        val methodName = "deviceInitialize"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            val properties = propertiesJson?.let { safeToJson(propertiesJson) }
            TapTapEvent.deviceInitialize(properties)
            TapLogger.logi(TAG, "Device initialized")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Follows the same flow as deviceInitialize but forwards to TapTapEvent.deviceUpdate, so bad
     * JSON again becomes a null-property update rather than an error.
     */
    @JvmStatic
    fun deviceUpdate(propertiesJson: String?): String {
        val methodName = "deviceUpdate"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            val properties = propertiesJson?.let { safeToJson(propertiesJson) }
            TapTapEvent.deviceUpdate(properties)
            TapLogger.logi(TAG, "Device updated")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Follows the same flow as deviceInitialize but forwards to TapTapEvent.deviceAdd. For
     * example, "{bad" still returns {"success":true} after a call with null.
     */
    @JvmStatic
    fun deviceAdd(propertiesJson: String?): String {
        val methodName = "deviceAdd"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            val properties = propertiesJson?.let { safeToJson(propertiesJson) }
            TapTapEvent.deviceAdd(properties)
            TapLogger.logi(TAG, "Device properties added")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ========== 用户属性 ==========

    @JvmStatic
    fun userInitialize(propertiesJson: String?): String {
        // Works on user-scoped properties with the same rules as the device methods: nothing is
        // rejected, and unparseable text is sent as null.
        val methodName = "userInitialize"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            val properties = propertiesJson?.let { safeToJson(propertiesJson) }
            TapTapEvent.userInitialize(properties)
            TapLogger.logi(TAG, "User initialized")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Forwards the parsed object, or null, to TapTapEvent.userUpdate. The reply carries no sign of
     * whether the properties were dropped.
     */
    @JvmStatic
    fun userUpdate(propertiesJson: String?): String {
        val methodName = "userUpdate"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            val properties = propertiesJson?.let { safeToJson(propertiesJson) }
            TapTapEvent.userUpdate(properties)
            TapLogger.logi(TAG, "User updated")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Forwards the parsed object, or null, to TapTapEvent.userAdd, following the same flow as
     * userInitialize.
     */
    @JvmStatic
    fun userAdd(propertiesJson: String?): String {
        val methodName = "userAdd"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            val properties = propertiesJson?.let { safeToJson(propertiesJson) }
            TapTapEvent.userAdd(properties)
            TapLogger.logi(TAG, "User properties added")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ========== 公共属性管理 ==========

    @JvmStatic
    fun addCommonProperty(key: String?, value: String?): String {
        // The key must be non-blank and the value non-null, but an empty value "" is accepted. The
        // value is always passed as a String, so ("level", "5") sends the text "5", not the number
        // 5.
        val methodName = "addCommonProperty"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            // isNullOrBlank also smart-casts key to a non-null String, which lets it be passed to
            // addCommon below.
            if (key.isNullOrBlank()) {
                return createErrorResponse("Key is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }
            if (value == null) {
                return createErrorResponse("Value is null").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            TapTapEvent.addCommon(key, value)
            TapLogger.logi(TAG, "Common property added: $key = $value")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Unlike the device and user methods, here null or malformed JSON is an error. Both leave
     * properties null and return {"success":false,"message":"Invalid properties JSON"}. An empty
     * object "{}" parses and is forwarded.
     */
    @JvmStatic
    fun addCommonProperties(propertiesJson: String?): String {
        val methodName = "addCommonProperties"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            val properties = propertiesJson?.let { safeToJson(propertiesJson) }
            if (properties == null) {
                return createErrorResponse("Invalid properties JSON").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            TapTapEvent.addCommon(properties)
            TapLogger.logi(TAG, "Common properties added")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Clears one key by passing it as a single vararg to the same
     * TapTapEvent.clearCommonProperties call that the array version uses. A blank or null key is
     * rejected before that call.
     */
    @JvmStatic
    fun clearCommonProperty(key: String?): String {
        val methodName = "clearCommonProperty"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            if (key.isNullOrBlank()) {
                return createErrorResponse("Key is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            TapTapEvent.clearCommonProperties(key)
            TapLogger.logi(TAG, "Common property cleared: $key")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Expects a JSON array of keys: ["a","b"] clears two keys and logs "2 keys". Text that is not
     * an array throws JSONException and is reported as "JSON parse error: ...". "[]" passes the
     * blank check and leads to a call with zero keys.
     */
    @JvmStatic
    fun clearCommonProperties(keysJson: String?): String {
        val methodName = "clearCommonProperties"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            if (keysJson.isNullOrBlank()) {
                return createErrorResponse("Keys JSON is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            val keysArray = JSONArray(keysJson)
            val keys = mutableListOf<String>()
            for (i in 0 until keysArray.length()) {
                // If any element can't be read, getString throws and aborts the whole call.
                // Nothing has been cleared at that point, because every key is collected before
                // the TapTapEvent call.
                keys.add(keysArray.getString(i))
            }

            // The spread operator passes the collected list as varargs, so all keys go over in one
            // call.
            TapTapEvent.clearCommonProperties(*keys.toTypedArray())
            TapLogger.logi(TAG, "Common properties cleared: ${keys.size} keys")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Takes no input and makes no checks. The reply reflects only whether
     * TapTapEvent.clearAllCommonProperties threw.
     */
    @JvmStatic
    fun clearAllCommonProperties(): String {
        val methodName = "clearAllCommonProperties"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            TapTapEvent.clearAllCommonProperties()
            TapLogger.logi(TAG, "All common properties cleared")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ========== 支付事件 ==========

    @JvmStatic
    fun logPurchasedEvent(orderJson: String?): String {
        // Reads orderJson as an object with the keys orderId, productName, amount, currencyType,
        // paymentMethod and properties. For example,
        // {"orderId":"o1","productName":"gem","amount":600} passes every check and logs a purchase
        // with empty currency and payment strings.
        val methodName = "logPurchasedEvent"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            if (orderJson.isNullOrBlank()) {
                return createErrorResponse("Order JSON is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            // Text that is not a JSON object throws here, and the JSONException branch reports it
            // as "JSON parse error: ...".
            val orderData = JSONObject(orderJson)
            val orderId = orderData.optString("orderId")
            val productIdentifier = orderData.optString("productName")
            // The default of -1 means a missing or non-numeric amount falls below zero, so the
            // amount < 0 check catches both a missing amount and a negative one. An amount of 0 is
            // accepted.
            val amount = orderData.optLong("amount", -1)
            // currencyType and paymentMethod are never checked. optString gives "" when they are
            // absent, and that empty string is forwarded.
            val currencyType = orderData.optString("currencyType")
            val paymentType = orderData.optString("paymentMethod")
            // With null as the fallback, a missing properties key yields null. A nested object
            // comes back as its JSON text and is parsed again below, as is a string that holds
            // JSON.
            val propertiesJson = orderData.optString("properties", null)

            // The checks run in a fixed order: order id, then product name, then amount. Only the
            // first failure is reported.
            if (orderId.isBlank()) {
                return createErrorResponse("OrderID is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }
            if (productIdentifier.isBlank()) {
                return createErrorResponse("ProductName is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }
            if (amount < 0) {
                return createErrorResponse("Amount is negative or missing").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            // Malformed properties text is dropped rather than failing the purchase, so the event
            // is still logged without properties.
            val properties = propertiesJson?.let { safeToJson(propertiesJson) }
            TapTapEvent.logPurchasedEvent(TapTapPurchasedEvent(orderId, productIdentifier, amount, currencyType, paymentType, properties))

            TapLogger.logi(TAG, "Purchase event logged: $orderId, $productIdentifier, $amount")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ========== 其他辅助方法 ==========

    @JvmStatic
    fun setOAID(oaid: String?): String {
        // A null or blank OAID is rejected. Any other value is forwarded exactly as given, with no
        // trimming.
        val methodName = "setOAID"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            if (oaid.isNullOrBlank()) {
                return createErrorResponse("OAID is empty").also {
                    Log.i(TAG, "<<< $methodName completed: $it")
                }
            }

            TapTapEvent.setOAID(oaid)
            TapLogger.logi(TAG, "OAID set: $oaid")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 注册动态属性回调
     * 动态属性通过 EngineBridgeCallbackProxy.nativeGetDynamicProperties() 从 C++ 侧获取
     */
    @JvmStatic
    fun registerDynamicProperties(): String {
        // Only installs a callback, and fetches nothing now. Each time TapTapEvent calls
        // getDynamicProperties, the callback asks the native side for a JSON string and parses it.
        // The outer catches cover only the registration call itself.
        val methodName = "registerDynamicProperties"
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            TapTapEvent.registerDynamicProperties(object : TapTapEvent.TapEventDynamicProperties {
                override fun getDynamicProperties(): JSONObject? {
                    return try {
                        // Any failure here, whether from the native call or from bad JSON, is
                        // caught inside the callback and returns null. It is only logged and never
                        // reaches the caller of registerDynamicProperties.
                        val jsonStr = EngineBridgeCallbackProxy.nativeGetDynamicProperties()
                        TapLogger.logi(TAG, "getDynamicProperties from C++: $jsonStr")
                        JSONObject(jsonStr)
                    } catch (e: Exception) {
                        TapLogger.loge(TAG, "getDynamicProperties error: ${e.message}")
                        null
                    }
                }
            })
            TapLogger.logi(TAG, "registerDynamicProperties registered successfully")
            createSuccessResponse().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ========== 私有辅助方法 ==========

    private inline fun safeExecute(methodName: String, execution: () -> String): String {
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            execution().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Every caller in this object passes no argument, so the result is always the fixed text
     * {"success":true}.
     */
    private fun createSuccessResponse(data: Any? = null): String {
        return if (data == null) {
            """{"success":true}"""
        } else {
            """{"success":true,"data":"$data"}"""
        }
    }

    /**
     * The message may contain quotes or a null exception text. For example, "Error: null" becomes
     * {"success":false,"message":"Error: null"}, and the text He said "hi" becomes
     * {"success":false,"message":"He said \"hi\""}.
     */
    private fun createErrorResponse(message: String): String {
        // Quotes and escapes the message as a JSON string literal.
        val safeMessage = JSONObject.quote(message)
        return """{"success":false,"message":$safeMessage}"""
    }

    /**
     * Only JSONException is caught. It becomes null plus an error log, and callers read null as
     * "no properties". For example, "{bad" gives null, and "[1]", which is valid JSON but not an
     * object, also gives null.
     */
    private fun safeToJson(json: String): JSONObject? {
        return try {
            JSONObject(json)
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "safeToJson error = $e")
            null
        }
    }
}
