// Stand-ins for the platform SDK's engine-bridge types: the engine hands in EngineBridgeCallback,
// and its native side implements nativeGetDynamicProperties.
package com.taptap.sdk.kit.internal.enginebridge

interface EngineBridgeCallback {
    fun onResult(result: String)
}

object EngineBridgeCallbackProxy {
    /** The engine's answer: a JSON object text. */
    @JvmStatic
    external fun nativeGetDynamicProperties(): String
}
