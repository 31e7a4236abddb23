/*
 * Holds settings decoded from a JSON string and turns them into the SDK's core options and event
 * options. fromJson decodes the text, validate checks the credentials and region, and
 * toNativeConfig and toEventOptions build the two option objects from the same immutable fields.
 * The conversions do not call validate, so callers should check its result first.
 */
package com.taptap.sdk.core.internal.ue

import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdkOptions
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * 简化配置数据类（适用于 UE 插件）
 */
@Serializable
data class TapCoreUEConfig(
    val clientId: String = "",
    val clientToken: String = "",
    val region: Int = 0,
    val enableLog: Boolean = false,
    val enableTapDB: Boolean = true,
    val caid: String? = null,
    val gameVersion: String? = null,
    val channel: String? = null,
    val properties: String? = null, // JSON string
    val preferredLanguage: Int = 0,
    val autoIAPEventEnabled: Boolean = true,
    val overrideBuiltInParameters: Boolean = false,
    val oaidCert: String? = null,
    val disableReflectionOAID: Boolean = true,
    val disableAutoLogDeviceLogin: Boolean = false,
    val screenOrientation: Int = 1,
    val isRND: Boolean = false,
    val otherOptions: List<TapCoreUEModuleOption> = emptyList(),
    val customProperties: Map<String, String>? = null
) {
    /**
     * 验证配置的有效性
     */
    fun validate(): String? {
        // The first failing check wins. A blank id such as "   " reports empty, not too short, and
        // "abc" reports "ClientId is too short". A null result means every check passed.
        return when {
            clientId.isBlank() -> "ClientId cannot be empty"
            clientToken.isBlank() -> "ClientToken cannot be empty"
            clientId.length < 10 -> "ClientId is too short"
            clientToken.length < 10 -> "ClientToken is too short"
            // Only 0 and 1 are accepted. For example, 2 yields "Invalid region value: 2 (must be 0
            // or 1)".
            region < 0 || region > 1 -> "Invalid region value: $region (must be 0 or 1)"
            else -> null
        }
    }
    
    /**
     * 转换为 TapTapSdkOptions
     */
    fun toNativeConfig(): TapTapSdkOptions {
        // Any region other than 1 maps to 0, so an unvalidated 5 becomes 0.
        val nativeRegion = when (region) {
            1 -> 1
            else -> 0
        }
        return TapTapSdkOptions(
            clientId = clientId,
            clientToken = clientToken,
            region = nativeRegion,
            gameVersion = gameVersion ?: "",
            enableLog = enableLog,
            language=TapTapLanguage.from(preferredLanguage),
            screenOrientation = screenOrientation
        )
    }
    
    /**
     * 转换为 TapTapEventOptions
     */
    fun toEventOptions(): TapTapEventOptions {
        // Starts from the plain fields. A null channel becomes an empty string.
        val builder = TapTapEventOptions.builder()
            .enableTapTapEvent(enableTapDB)
            .channel(channel ?: "")
            .autoIAPEventEnabled(autoIAPEventEnabled)
            .overrideBuiltInParameters(overrideBuiltInParameters)
            .disableAutoLogDeviceLogin(disableAutoLogDeviceLogin)
            .setOaidCert(oaidCert)
            .disableReflectionOAID(disableReflectionOAID)
        
        // 解析 properties JSON 字符串，忽略 JSON 解析错误
        properties?.takeIf { it.isNotBlank() }?.let { jsonStr ->
            runCatching { JSONObject(jsonStr) }.getOrNull()?.let { jsonObject ->
                builder.properties(jsonObject)
            }
        }
        
        // 处理自定义属性
        customProperties?.let {
            // An empty channel entry is skipped, so the field's channel stays in effect.
            if (it["channel"]?.isNotEmpty() == true) {
                builder.channel(it["channel"] ?: "")
            }
            // Any value other than "true" in any letter case, such as "yes", sets the flag to
            // false.
            it["overrideBuiltInParameters"]?.let { value -> 
                builder.overrideBuiltInParameters(value.equals("true", ignoreCase = true))
            }
            it["disableAutoLogDeviceLogin"]?.let { value ->
                builder.disableAutoLogDeviceLogin(value.equals("true", ignoreCase = true))
            }
            it["autoIAPEventEnabled"]?.let { value ->
                builder.autoIAPEventEnabled(value.equals("true", ignoreCase = true))
            }
            
            // 将剩余的自定义属性添加到 properties
        // 只有非内置属性才添加到 properties
        val builtInKeys = setOf("channel", "overrideBuiltInParameters", "disableAutoLogDeviceLogin", "autoIAPEventEnabled", "enableTapTapEvent")
            // Keys outside builtInKeys go to a second JSON object. For example,
            // {"channel":"cn","level":"5"} sets the channel to "cn" and yields {"level":"5"}.
            val remainingProps = JSONObject()
            it.forEach { (key, value) ->
                if (!builtInKeys.contains(key)) {
                    remainingProps.put(key, value)
                }
        }
        // properties is called only when at least one non-built-in key remains.
        if (remainingProps.length() > 0) {
            builder.properties(remainingProps)
        }
        }
        
        return builder.build()
    }
    
    fun toSafeString(): String {
        // Shows only the first four characters of clientId and leaves out clientToken. An id
        // shorter than four characters is shown whole.
        return "TapCoreUEConfig(clientId=${clientId.take(4)}***, region=$region, enableLog=$enableLog, enableTapDB=$enableTapDB)"
    }
    
    companion object {
        fun fromJson(json: String): TapCoreUEConfig? {
            return try {
                // Absent fields take their declared defaults. With the default Json settings,
                // unknown keys or malformed text throw, and the catch turns that into null.
                Json.decodeFromString<TapCoreUEConfig>(json)
            } catch (e: Exception) {
                null
            }
        }
    }
}
