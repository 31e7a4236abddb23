// The engine's part, played for a run on this machine: the engine (its native code) is not
// rebuilt. Under Robolectric it launches the game's Activity, then sends the engine's requests,
// one a line, from the file named on the command line or from standard input:
//   core|login|compliance <request JSON>   to that router, with the Activity and a printing callback
//   gate state|diag|retry                  the Activity's three calls
//   engine dynamic <JSON object>           what the engine answers when asked for dynamic properties
// After each line it idles the main looper; answers, callback results, compliance events and the
// log lines are printed as they come.
package com.zalridex.shenlan.engine

import android.os.Looper
import android.util.Log
import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter
import com.taptap.sdk.core.internal.ue.TapCoreUERouter
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import com.taptap.sdk.login.internal.ue.TapLoginUERouter
import com.zalridex.shenlan.GameActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import java.io.File
import kotlin.system.exitProcess

/** The engine's native nativeOnComplianceEvent: prints each event and keeps it. */
@Implements(TapComplianceUERouter::class)
class EngineComplianceEvents {
    companion object {
        val events = mutableListOf<Pair<Int, String?>>()

        @JvmStatic
        @Implementation
        fun nativeOnComplianceEvent(code: Int, extraJson: String?) {
            println("compliance event: code=$code extra=$extraJson")
            events += code to extraJson
        }
    }
}

/** The engine's native nativeGetDynamicProperties: answers what the last `engine dynamic` line set. */
@Implements(EngineBridgeCallbackProxy::class)
class EngineDynamicProperties {
    companion object {
        var answer = "{}"

        @JvmStatic
        @Implementation
        fun nativeGetDynamicProperties(): String = answer
    }
}

@RunWith(RobolectricTestRunner::class)
class EngineExample {
    private val callback = object : EngineBridgeCallback {
        override fun onResult(result: String) = println("callback: $result")
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val requests = System.getProperty("engine.requests")?.let { File(it).bufferedReader() }
            ?: System.`in`.bufferedReader()
        for (line in requests.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("\n> $line")
            val target = line.substringBefore(' ')
            val request = line.substringAfter(' ', "").trim()
            val answer = when (target) {
                "core" -> TapCoreUERouter.route(activity, request, callback)
                "login" -> TapLoginUERouter.route(activity, request, callback)
                "compliance" -> TapComplianceUERouter.route(activity, request, callback)
                "gate" -> when (request) {
                    "state" -> activity.stateJson()
                    "diag" -> activity.diagJson()
                    "retry" -> activity.retry().let { "retry sent" }
                    else -> "unknown gate call: $request"
                }
                "engine" -> if (request.startsWith("dynamic ")) {
                    EngineDynamicProperties.answer = request.substringAfter(' ').trim()
                    "dynamic properties: ${EngineDynamicProperties.answer}"
                } else "unknown engine line: $request"
                else -> "unknown target: $target"
            }
            println("answer: $answer")
            shadowOf(Looper.getMainLooper()).idle()
        }
        Log.i("EngineExample", "end of requests")
    }
}

fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("engine.requests", it) }
    val result = JUnitCore.runClasses(EngineExample::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
