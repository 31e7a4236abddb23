// Stand-ins for the platform SDK's core options: SDK options, language and analytics options.
package com.taptap.sdk.core

import org.json.JSONObject

data class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val region: Int,
    val gameVersion: String,
    val enableLog: Boolean,
    val language: TapTapLanguage,
    val screenOrientation: Int,
)

enum class TapTapLanguage(val code: Int) {
    AUTO(0), ZH_HANS(1), EN(2), ZH_HANT(3), JA(4), KO(5);

    companion object {
        /** AUTO for a number no language has. */
        fun from(code: Int): TapTapLanguage = entries.find { it.code == code } ?: AUTO
    }
}

data class TapTapEventOptions(
    val enableTapTapEvent: Boolean = true,
    val channel: String = "",
    val autoIAPEventEnabled: Boolean = true,
    val overrideBuiltInParameters: Boolean = false,
    val disableAutoLogDeviceLogin: Boolean = false,
    val oaidCert: String? = null,
    val disableReflectionOAID: Boolean = true,
    val properties: JSONObject? = null,
) {
    class Builder {
        private var options = TapTapEventOptions()

        fun enableTapTapEvent(value: Boolean) = apply { options = options.copy(enableTapTapEvent = value) }
        fun channel(value: String) = apply { options = options.copy(channel = value) }
        fun autoIAPEventEnabled(value: Boolean) = apply { options = options.copy(autoIAPEventEnabled = value) }
        fun overrideBuiltInParameters(value: Boolean) = apply { options = options.copy(overrideBuiltInParameters = value) }
        fun disableAutoLogDeviceLogin(value: Boolean) = apply { options = options.copy(disableAutoLogDeviceLogin = value) }
        fun setOaidCert(value: String?) = apply { options = options.copy(oaidCert = value) }
        fun disableReflectionOAID(value: Boolean) = apply { options = options.copy(disableReflectionOAID = value) }
        fun properties(value: JSONObject) = apply { options = options.copy(properties = value) }
        fun build() = options
    }

    companion object {
        fun builder() = Builder()
    }
}
