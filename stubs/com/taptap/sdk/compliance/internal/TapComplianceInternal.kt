// Stand-in for the platform SDK's compliance internals: keeps the age-range setting.
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.TapLogger

object TapComplianceInternal {
    private var useAgeRange = true

    fun setUseAgeRange(useAgeRange: Boolean) {
        this.useAgeRange = useAgeRange
        TapLogger.logi("TapComplianceInternal", "useAgeRange=$useAgeRange")
    }
}
