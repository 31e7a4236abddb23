// Stand-in for the platform SDK's payment-limit answer.
package com.taptap.sdk.compliance.bean

data class CheckPaymentResult(val status: Boolean, val title: String, val description: String)
