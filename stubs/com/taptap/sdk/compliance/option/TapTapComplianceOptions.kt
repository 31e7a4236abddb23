// Stand-in for the platform SDK's compliance module options.
package com.taptap.sdk.compliance.option

data class TapTapComplianceOptions(val showSwitchAccount: Boolean, val useAgeRange: Boolean)
