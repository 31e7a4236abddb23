/*
 * Exposes SDK setup to the engine: init, the init callback, language, OpenLog host stamps and
 * OpenLog sending, each answering a JSON envelope string. Every string-returning call runs its
 * body through safeExecute, which logs entry and result and turns any thrown Exception into an
 * error envelope, so the caller gets a string instead of an exception. init reads and validates
 * the config, turns module options into option objects and only then calls TapTapSdk.init.
 * addInitCallback returns nothing and answers later through the engine callback, while
 * isInitialized returns a bare Boolean.
 */
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import android.util.Log
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.openlog.TapOpenLogReporter
import org.json.JSONException
import org.json.JSONObject

/**
 * TapCore UE 桥接类：SDK 初始化、语言、宿主信息与 OpenLog
 *
 * Each method returns the same JSON envelope as TapEventUEBridge: {"success":true} or
 * {"success":false,"message":...}.
 */
object TapCoreUEBridge {

    private const val TAG = "TapCoreUEBridge"

    /**
     * 使用 UE 传入的配置 JSON 初始化 SDK
     */
    @JvmStatic
    fun init(activity: Activity, params: String): String {
        // Because safeExecute is inline, each return@safeExecute below ends only the lambda, and
        // its error envelope is then logged as the completed result.
        return safeExecute("init") {
            val config = TapCoreUEConfig.fromJson(params)
                ?: return@safeExecute createErrorResponse("Invalid config JSON")
            // validate gives the first problem message or null, so only one problem is reported
            // per call.
            config.validate()?.let { return@safeExecute createErrorResponse(it) }
            TapLogger.logi(TAG, "init: ${config.toSafeString()}")
            // mapNotNull drops every module that toModuleOptions answers null for, so only
            // compliance options reach TapTapSdk.init.
            val moduleOptions = config.otherOptions.mapNotNull { toModuleOptions(it) }
            TapTapSdk.init(activity, config.toNativeConfig(), config.toEventOptions(), *moduleOptions.toTypedArray())
            createSuccessResponse()
        }
    }

    /**
     * 初始化结果通过 callback 异步返回
     */
    @JvmStatic
    fun addInitCallback(callback: EngineBridgeCallback) {
        TapTapSdk.addInitCallback(object : TapInitCallback {
            override fun onInitSuccess() {
                TapLogger.logi(TAG, "onInitSuccess")
                callback.onResult(createSuccessResponse())
            }

            // The code and message are embedded in the text: code 7 with message "x" gives
            // {"success":false,"message":"Init failed (7): x"}.
            override fun onInitFail(errorCode: Int, errorMessage: String) {
                TapLogger.loge(TAG, "onInitFail: $errorCode $errorMessage")
                callback.onResult(createErrorResponse("Init failed ($errorCode): $errorMessage"))
            }
        })
    }

    /**
     * Returns a plain Boolean, not an envelope; the router test expects it wrapped as
     * "data":"true".
     */
    @JvmStatic
    fun isInitialized(): Boolean = TapTapSdk.isInitialized()

    @JvmStatic
    fun updateLanguage(language: Int): String {
        return safeExecute("updateLanguage") {
            // TapTapLanguage.from maps the engine's integer; the router test expects 4 to give JA
            // and 99 to fall back to AUTO.
            TapTapSdk.updateLanguage(TapTapLanguage.from(language))
            createSuccessResponse()
        }
    }

    @JvmStatic
    fun setPlatformAndVersion(platform: String, version: String): String {
        return safeExecute("setPlatformAndVersion") {
            TapOpenLogReporter.setPlatformAndVersion(platform, version)
            TapLogger.logi(TAG, "Platform and version set: $platform $version")
            createSuccessResponse()
        }
    }

    @JvmStatic
    fun setSDKArtifact(artifact: String): String {
        return safeExecute("setSDKArtifact") {
            TapOpenLogReporter.setArtifact(artifact)
            TapLogger.logi(TAG, "SDK artifact set: $artifact")
            createSuccessResponse()
        }
    }

    /**
     * properties 为 JSON 对象字符串，空字符串表示无属性
     */
    @JvmStatic
    fun sendOpenLog(project: String, version: String, action: String, properties: String): String {
        return safeExecute("sendOpenLog") {
            // Only the exact empty string means no properties; blank or malformed text throws
            // JSONException and comes back as a "JSON parse error" envelope.
            val json = if (properties.isEmpty()) JSONObject() else JSONObject(properties)
            TapOpenLogReporter.send(project, version, action, json)
            createSuccessResponse()
        }
    }

    /**
     * Only the compliance module has options here; its keys are read as TapComplianceUEBridge
     * reads them. Other modules are skipped.
     */
    private fun toModuleOptions(option: TapCoreUEModuleOption): Any? {
        // The match is exact and case-sensitive, so "Compliance" is skipped.
        if (option.moduleName != "compliance") return null
        // Null or blank options become "{}", so the defaults apply: showSwitchAccount false,
        // useAgeRange true; malformed options throw, and init's safeExecute turns that into its
        // error envelope.
        val json = JSONObject(option.options?.takeIf { it.isNotBlank() } ?: "{}")
        return TapTapComplianceOptions(
            showSwitchAccount = json.optBoolean("showSwitchAccount", false),
            useAgeRange = json.optBoolean("useAgeRange", true)
        )
    }

    /**
     * JSONException is caught before Exception because it is a subclass, which gives parse
     * failures their own message prefix; Throwables that are not Exceptions are not caught here.
     */
    private inline fun safeExecute(methodName: String, execution: () -> String): String {
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            execution().also {
                Log.i(TAG, "<<< $methodName completed: $it")
            }
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun createSuccessResponse(): String = """{"success":true}"""

    private fun createErrorResponse(message: String): String {
        // quote escapes quotes and backslashes and adds the surrounding quotes, so the message a"b
        // is embedded as "a\"b" and the envelope stays valid JSON.
        val safeMessage = JSONObject.quote(message)
        return """{"success":false,"message":$safeMessage}"""
    }
}
