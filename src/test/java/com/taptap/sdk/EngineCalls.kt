package com.taptap.sdk

import android.os.Looper
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The engine's side of a route call: builds the request JSON and keeps what comes back. */
class EngineCalls : EngineBridgeCallback {
    val results = mutableListOf<String>()

    override fun onResult(result: String) {
        results += result
    }

    companion object {
        const val OK = """{"success":true}"""
        const val ASYNC = """{"success":true,"async":true}"""

        fun request(method: String, params: String? = null): String =
            JSONObject().put("method", method).put("params", params).toString()

        fun error(message: String) = """{"success":false,"message":"$message"}"""

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
