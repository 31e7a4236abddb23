/*
 * Exposes login, logout and current-account queries to an Unreal Engine host through static
 * methods that exchange JSON strings. loginWithScopes parses a scopes array, runs the login on the
 * main thread and returns an async marker at once. The real outcome reaches the engine later
 * through EngineBridgeCallback.onResult. logout and getCurrentAccount answer synchronously. Each
 * public method wraps its work in try/catch, so exceptions thrown during the call come back as
 * {"success":false,"message":...} strings built by the private response helpers.
 */
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * TapLoginUEBridge - UE 引擎桥接类
 *
 * 提供供 UE (Unreal Engine) 调用的登录功能。
 * 包含三个核心方法：登录、登出、查询当前账户。
 *
 * 特点：
 * - JSON 数据交互
 * - 统一的错误处理和日志记录
 */
object TapLoginUEBridge {

    private const val TAG = "TapLoginUEBridge"

    /**
     * 使用指定权限进行登录
     *
     * 异步调用 TapTapLogin.loginWithScopes，回调通过 EngineBridgeCallback 返回。
     *
     * @param activity Activity 上下文
     * @param paramsJson 包含 scopes 数组的 JSON 参数
     * @param callback 异步回调接口
     * @return 同步返回异步标记 {"success":true,"async":true}
     */
    @JvmStatic
    fun loginWithScopes(activity: Activity, paramsJson: String, callback: EngineBridgeCallback): String {
        val methodName = "loginWithScopes"
        // When the caller is already on the main thread, the login call also runs inside this try;
        // when it is posted, it runs later, outside it.
        return try {
            // 检查 Activity 是否安全
            if (activity.isDestroyed || activity.isFinishing) {
                // The callback is not invoked on this path, so this synchronous error is the only
                // result the engine gets.
                return createErrorResponse("Activity is destroyed or finishing")
            }

            // 解析 JSON 参数
            val json = JSONObject(paramsJson)
            // Input such as {"scopes":["a","b"]} yields a two-element array; a missing or
            // non-array "scopes" makes getJSONArray throw JSONException, which is caught below as
            // a parse error.
            val scopesArray = json.getJSONArray("scopes")
            val scopes = Array(scopesArray.length()) { i -> scopesArray.getString(i) }

            // joinToString uses ", " as its separator here, so the log reads "a, b".
            TapLogger.logi(TAG, "$methodName: scopes=${scopes.joinToString()}")

            // 确保在主线程执行
            ensureMainThread {
                TapTapLogin.loginWithScopes(activity, scopes, object : TapTapCallback<TapTapAccount> {
                    override fun onSuccess(account: TapTapAccount) {
                        TapLogger.logi(TAG, "Login success: openId=${account.openId}")
                        // 成功时返回包含账户数据的 JSON
                        val resultJson = accountToJson(account)
                        // Produces {"success":true,"data":{...account...}}, with the account
                        // object nested under data.
                        callback.onResult(createSuccessResponse(resultJson))
                    }

                    override fun onFail(exception: TapTapException) {
                        TapLogger.loge(TAG, "Login failed: ${exception.message}", exception)
                        // 失败时返回错误 JSON
                        val errorMsg = exception.message ?: "Unknown error"
                        // quote adds the surrounding quotes and escapes the text, so a message a"b
                        // becomes "a\"b".
                        val errorJson = """{"code":-1,"message":${JSONObject.quote(errorMsg)}}"""
                        // createErrorResponse quotes this text again, so the engine receives
                        // message as a string that contains the JSON text rather than as a nested
                        // object.
                        callback.onResult(createErrorResponse(errorJson))
                    }

                    override fun onCancel() {
                        TapLogger.logi(TAG, "Login cancelled")
                        // 取消时返回特殊标记
                        callback.onResult(createCancelledResponse("User cancelled login"))
                    }
                })
            }

            // 返回异步标记，实际结果通过回调返回
            createAsyncResponse()

        } catch (e: JSONException) {
            // JSONException is caught before Exception because it is a subclass of it, and this
            // order keeps the "JSON parse error" label.
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 登出当前账户
     *
     * 调用 TapTapLogin.logout 清除当前登录状态。
     *
     * @return JSON 响应 {"success":true} 或 {"success":false,"message":"..."}
     */
    @JvmStatic
    fun logout(): String {
        val methodName = "logout"
        return try {
            // 调用 TapTapLogin.logout()
            TapTapLogin.logout()

            TapLogger.logi(TAG, "Logout success")
            // With no data argument, the response is just {"success":true}.
            createSuccessResponse()

        } catch (e: JSONException) {
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 获取当前登录账户信息
     *
     * 调用 TapTapLogin.getCurrentTapAccount 获取当前已登录的账户。
     *
     * @return JSON 响应 {"success":true,"data":{...}} 或 {"success":false,"message":"No account found"}
     */
    @JvmStatic
    fun getCurrentAccount(): String {
        val methodName = "getCurrentAccount"
        return try {
            // A null result means no account is logged in, and it is reported as a failure rather
            // than as a success with empty data.
            val account = TapTapLogin.getCurrentTapAccount()

            if (account != null) {
                TapLogger.logi(TAG, "getCurrentAccount: found account openId=${account.openId}")
                val accountJson = accountToJson(account)
                createSuccessResponse(accountJson)
            } else {
                TapLogger.logi(TAG, "getCurrentAccount: no account found")
                createErrorResponse("No account found")
            }

        } catch (e: JSONException) {
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 将 TapTapAccount 对象转换为 JSON 字符串
     *
     * @param account TapTapAccount 实例
     * @return JSON 字符串
     */
    private fun accountToJson(account: TapTapAccount): String {
        val json = JSONObject()
        json.put("accessToken", "")
        json.put("openid", account.openId)
        json.put("unionid", account.unionId)
        // A null name, avatar or email becomes an empty string, so these keys are always present
        // in the output.
        json.put("name", account.name ?: "")
        json.put("avatar", account.avatar ?: "")
        json.put("email", account.email ?: "")

        // 访问令牌详细信息
        val accessTokenObj = JSONObject()
        accessTokenObj.put("kid", account.accessToken.kid)
        accessTokenObj.put("tokenType", account.accessToken.tokenType)
        accessTokenObj.put("macKey", account.accessToken.macKey)
        accessTokenObj.put("macAlgorithm", account.accessToken.macAlgorithm)
        // Scopes are joined with "," and no space, so ["a","b"] becomes "a,b".
        accessTokenObj.put("scopes", account.accessToken.scopes.joinToString(","))
        json.put("accessTokenDetail", accessTokenObj)

        // The serialized text is spliced raw into the success response as the data value.
        return json.toString()
    }

    /**
     * 确保在主线程执行操作
     *
     * @param action 要在主线程执行的操作
     */
    private fun ensureMainThread(action: () -> Unit) {
        // On the main thread the action runs synchronously, before the caller gets the async
        // marker; otherwise it is queued on the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Handler(Looper.getMainLooper()).post {
                action()
            }
        }
    }

    /**
     * 安全执行方法，提供统一的异常处理
     *
     * @param methodName 方法名（用于日志）
     * @param block 要执行的代码块
     * @return JSON 响应
     */
    private fun safeExecute(methodName: String, block: () -> String): String {
        return try {
            // Returns the block's result and converts exceptions into the same error responses
            // that the public methods build inline.
            block()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 创建成功响应
     *
     * @param data 数据内容（null 或 JSON 字符串）
     * @return JSON 响应
     */
    private fun createSuccessResponse(data: String? = null): String {
        // data is inserted without escaping, so it must already be valid JSON text; a null
        // argument omits the data key entirely.
        return if (data == null) {
            """{"success":true}"""
        } else {
            """{"success":true,"data":$data}"""
        }
    }

    /**
     * 创建异步操作标记响应
     *
     * 当调用异步方法时，立即返回此响应，实际结果通过回调返回。
     *
     * @return 异步操作标记 JSON
     */
    private fun createAsyncResponse(): String {
        // The marker is constant; a caller that sees "async":true must wait for the callback to
        // get the outcome.
        return """{"success":true,"async":true}"""
    }

    /**
     * 创建错误响应
     *
     * @param message 错误消息
     * @return JSON 响应
     */
    private fun createErrorResponse(message: String): String {
        // Quotes and escapes the message as a JSON string literal.
        val sanitizedMessage = JSONObject.quote(message)
        // quote already supplies the enclosing quotes, which is why the template leaves none
        // around the message.
        return """{"success":false,"message":$sanitizedMessage}"""
    }

    /**
     * 创建取消操作响应
     *
     * 区分用户取消和其他错误。
     *
     * @param message 取消消息
     * @return JSON 响应
     */
    private fun createCancelledResponse(message: String): String {
        // Only double quotes are escaped here, and the template adds the enclosing quotes itself,
        // so User "x" becomes "User \"x\"".
        val sanitizedMessage = message.replace("\"", "\\\"")
        return """{"success":false,"cancelled":true,"message":"$sanitizedMessage"}"""
    }
}
