package com.taptap.sdk.core.internal.ue

import kotlinx.serialization.Serializable

/**
 * 模块配置（适用于 UE 插件）：模块名与其 JSON 格式的选项
 * A module's options from the engine's config, e.g. {"moduleName":"compliance","options":"{...}"}.
 */
@Serializable
data class TapCoreUEModuleOption(
    val moduleName: String = "",
    val options: String? = null // JSON string
)
