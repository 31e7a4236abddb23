/*
 * Drives TapComplianceUERouter the way the engine does, with {"method","params"} requests built by
 * EngineCalls.request, and checks the synchronous envelopes, the callback results and the native
 * compliance events. All tests share one live Activity and an EngineCalls that collects callback
 * results in order. Asynchronous answers and events appear only after idle() runs the main looper.
 * The @After step unregisters the callback and puts ComplianceVerdict back to its starting values,
 * so one test's verdict does not reach the next.
 */
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity
import com.taptap.sdk.EngineCalls
import com.taptap.sdk.EngineCalls.Companion.ASYNC
import com.taptap.sdk.EngineCalls.Companion.OK
import com.taptap.sdk.EngineCalls.Companion.error
import com.taptap.sdk.EngineCalls.Companion.idle
import com.taptap.sdk.EngineCalls.Companion.request
import com.taptap.sdk.compliance.ComplianceVerdict
import com.zalridex.shenlan.engine.EngineComplianceEvents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TapComplianceUERouterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = EngineCalls()

    /**
     * The activity parameter lets a test pass null or a finishing Activity to reach the router's
     * Activity checks.
     */
    private fun compliance(method: String, params: String? = null, from: Activity? = activity) =
        TapComplianceUERouter.route(from, request(method, params), engine)

    @After
    fun unregistered() {
        // Runs even when a test never registered, so it relies on unregistering being accepted at
        // any time.
        compliance("unregisterComplianceCallback")
        ComplianceVerdict.ageRange = -1
        ComplianceVerdict.remainingTime = 0
        ComplianceVerdict.accessToken = ""
    }

    @Test
    fun complianceResultsReachTheEngineWhileRegistered() {
        // The event list lives in a companion object and outlives each test, so it is cleared
        // before counting.
        EngineComplianceEvents.events.clear()
        assertEquals(OK, compliance("registerComplianceCallback"))
        compliance("startup", """{"userId":"player-1"}""")
        idle()
        // One startup while registered is expected to raise exactly one event, with code 9002 and
        // an empty extra.
        assertEquals(listOf(9002 to ""), EngineComplianceEvents.events)
        assertEquals(OK, compliance("unregisterComplianceCallback"))
        compliance("startup", """{"userId":"player-1"}""")
        idle()
        // The count stays at 1: after unregistering, a startup raises no event.
        assertEquals(1, EngineComplianceEvents.events.size)
    }

    @Test
    fun settingsTakeTheirDefaultsForMissingKeys() {
        assertEquals(OK, compliance("setShowSwitchAccount", "{}"))
        assertEquals(OK, compliance("setUseAgeRange", "{}"))
        // Missing keys take the defaults showSwitchAccount=false and useAgeRange=true, read back
        // from the last log message under each tag.
        assertEquals("showSwitchAccount=false", ShadowLog.getLogsForTag("TapTapCompliance").last().msg)
        assertEquals("useAgeRange=true", ShadowLog.getLogsForTag("TapComplianceInternal").last().msg)
        assertEquals(OK, compliance("setUseAgeRange", """{"useAgeRange":false}"""))
        assertEquals("useAgeRange=false", ShadowLog.getLogsForTag("TapComplianceInternal").last().msg)
    }

    @Test
    fun startupNeedsAUserIdAndALiveActivity() {
        assertEquals(OK, compliance("startup", """{"userId":"player-1"}"""))
        assertEquals(error("userId is required"), compliance("startup", """{"userId":" "}"""))
        assertEquals(OK, compliance("exit"))
        // finish() makes isFinishing true, which the router refuses before it starts anything.
        val finishing = Robolectric.buildActivity(Activity::class.java).setup().get().apply { finish() }
        assertEquals(error("Activity is destroyed or finishing"), compliance("startup", """{"userId":"player-1"}""", finishing))
    }

    @Test
    fun paymentsAnswerThroughTheCallback() {
        // Both payment calls answer ASYNC at once, and "300" as a string is accepted as an amount;
        // their results arrive through the callback in call order.
        assertEquals(ASYNC, compliance("checkPaymentLimit", """{"amount":"300"}"""))
        assertEquals(ASYNC, compliance("submitPayment", """{"amount":300}"""))
        idle()
        assertEquals(listOf(OK, """{"success":true,"data":{"status":0,"title":"Real-name verification not done",""" +
            """"description":"Payments are unavailable until real-name verification is done"}}"""), engine.results)
    }

    @Test
    fun queriesAnswerWhatTheServiceDecided() {
        // The query keys differ from the field names: remainingTime is answered as remainTime and
        // accessToken as token.
        ComplianceVerdict.ageRange = 16
        ComplianceVerdict.remainingTime = 30
        ComplianceVerdict.accessToken = "token-1"
        assertEquals("""{"success":true,"data":{"ageRange":16}}""", compliance("getAgeRange"))
        assertEquals("""{"success":true,"data":{"remainTime":30}}""", compliance("getUserRemainTime"))
        assertEquals("""{"success":true,"data":{"token":"token-1"}}""", compliance("getCurrentAccessToken"))
    }

    @Test
    fun badRequestsGetAnErrorEnvelope() {
        assertEquals(error("Failed to parse route request"), TapComplianceUERouter.route(activity, "", engine))
        // Method names are matched case-sensitively.
        assertEquals(error("Unknown method: Startup"), compliance("Startup"))
        assertEquals(error("Activity is required for startup"), compliance("startup", "{}", null))
        assertEquals(error("Params is required for submitPayment"), compliance("submitPayment"))
        // A null callback is refused for an async method even when the params are present.
        assertEquals(error("Callback is required for async method: submitPayment"),
            TapComplianceUERouter.route(activity, request("submitPayment", "{}"), null))
        // "\"x\"" is a JSON string rather than an object, and the failure is expected under the
        // "Error: " prefix.
        assertEquals(error("Error: Value x of type java.lang.String cannot be converted to JSONObject"),
            compliance("setUseAgeRange", "\"x\""))
    }
}
