/*
 * Exercises TapCoreUERouter end to end, with each call sent as a JSON request and each answer an
 * envelope. Effects are read back from TapTapEvent.records, TapTapEvent's device and user
 * properties, TapOpenLogReporter.records and TapTapSdk.options. @Before initializes the SDK with a
 * valid config, clears the user and all common properties, and resets the engine's
 * dynamic-properties answer, so every test starts from the same state. The @Before init must
 * succeed for the tests to mean anything. event() and eventProperties() read the most recent
 * record, so each check follows the call it inspects.
 */
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import com.taptap.sdk.EngineCalls
import com.taptap.sdk.EngineCalls.Companion.ASYNC
import com.taptap.sdk.EngineCalls.Companion.OK
import com.taptap.sdk.EngineCalls.Companion.error
import com.taptap.sdk.EngineCalls.Companion.idle
import com.taptap.sdk.EngineCalls.Companion.request
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.openlog.TapOpenLogReporter
import com.zalridex.shenlan.engine.EngineDynamicProperties
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapCoreUERouterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = EngineCalls()
    /**
     * The config string has no closing brace: callers close it with "}" or append keys first, for
     * example "$config,\"region\":2}".
     */
    private val config = """{"clientId":"client-id-0001","clientToken":"client-token-0001","channel":"store""""

    private fun core(method: String, params: String? = null) = TapCoreUERouter.route(activity, request(method, params), engine)

    /**
     * last() throws NoSuchElementException when no event has been recorded yet.
     */
    private fun event() = TapTapEvent.records.last()

    private fun eventProperties() = event().getJSONObject("properties").toString()

    @Before
    fun freshSdk() {
        // Asserting OK here makes a broken init fail every test instead of leaving later checks
        // running on an uninitialized SDK.
        assertEquals(OK, core("init", "$config}"))
        core("clearUser")
        core("clearAllCommonProperties")
        EngineDynamicProperties.answer = "{}"
    }

    @Test
    fun initFromTheEngineConfigReportsThroughTheInitCallback() {
        // init has already run in @Before, and one OK is expected through the callback after the
        // looper idles.
        assertEquals(ASYNC, core("addInitCallback"))
        idle()
        assertEquals(listOf(OK), engine.results)
        assertEquals("""{"success":true,"data":"true"}""", core("isInitialized"))
        assertEquals("client-id-0001", TapTapSdk.options!!.clientId)
    }

    @Test
    fun configIsCheckedInOrderAndUnreadableConfigIsRefused() {
        fun init(json: String) = core("init", json)
        // An unknown key makes the config unreadable, and this error comes ahead of the missing
        // clientToken.
        assertEquals(error("Invalid config JSON"), init("""{"clientId":"client-id-0001","extra":1}"""))
        assertEquals(error("ClientId cannot be empty"), init("""{"clientId":" ","clientToken":"t"}"""))
        // The checks run in order: blank clientId, then missing clientToken, then length and
        // region; a 5-character clientId is too short and the 14-character one passes.
        assertEquals(error("ClientToken cannot be empty"), init("""{"clientId":"short"}"""))
        assertEquals(error("ClientId is too short"), init("""{"clientId":"short","clientToken":"client-token-0001"}"""))
        assertEquals(error("ClientToken is too short"), init("""{"clientId":"client-id-0001","clientToken":"short"}"""))
        assertEquals(error("Invalid region value: 2 (must be 0 or 1)"), init("""$config,"region":2}"""))
    }

    @Test
    fun configOptionsReachEveryEvent() {
        // The custom "channel" with an empty value is expected to be dropped from the properties,
        // while the event's channel field still comes from the config.
        core("init", """$config,"region":1,"preferredLanguage":4,"customProperties":{"channel":"","server":"s1"}}""")
        core("logEvent", """{"eventName":"start"}""")
        assertEquals("store", event().getString("channel"))
        assertEquals("""{"server":"s1"}""", eventProperties())
        assertEquals(1, TapTapSdk.options!!.region)
        assertEquals(TapTapLanguage.JA, TapTapSdk.options!!.language)
        val recorded = TapTapEvent.records.size
        // With enableTapDB false, logEvent still answers OK but no record is added.
        core("init", """$config,"enableTapDB":false}""")
        assertEquals(OK, core("logEvent", """{"eventName":"start"}"""))
        assertEquals(recorded, TapTapEvent.records.size)
    }

    @Test
    fun settingsUpdateTheLanguageAndStampOpenLogs() {
        assertEquals(OK, core("updateLanguage", "4"))
        assertEquals(TapTapLanguage.JA, TapTapSdk.options!!.language)
        // An unknown number falls back to AUTO, while a non-number such as "en" is refused.
        core("updateLanguage", "99")
        assertEquals(TapTapLanguage.AUTO, TapTapSdk.options!!.language)
        assertEquals(error("Invalid language code: en"), core("updateLanguage", "en"))
        // The version is missing here, so the stamped platformVersion is expected to be the empty
        // string.
        assertEquals(OK, core("setPlatformAndVersion", """{"platform":"Engine"}"""))
        assertEquals(OK, core("setSDKArtifact", """{"artifact":"engine-plugin"}"""))
        core("sendOpenLog", """{"project":"game","action":"start"}""")
        val record = TapOpenLogReporter.records.last()
        assertEquals(listOf("Engine", "", "engine-plugin"), listOf("platform", "platformVersion", "artifact").map(record::getString))
    }

    @Test
    fun openLogKeepsEachRecordWithItsProperties() {
        assertEquals(OK, core("sendOpenLog", """{"project":"game","version":"1.0","action":"start","properties":{"scene":"title"}}"""))
        assertEquals("""{"project":"game","version":"1.0","action":"start","properties":{"scene":"title"}}""",
            JSONObject(TapOpenLogReporter.records.last().toString()).apply { remove("platform"); remove("platformVersion"); remove("artifact") }.toString())
        // Properties given as unreadable text are a parse error for sendOpenLog, unlike logEvent
        // below.
        assertTrue(core("sendOpenLog", """{"action":"start","properties":"{bad"}""").startsWith("""{"success":false,"message":"JSON parse error"""))
    }

    @Test
    fun userIdGoesOnEventsUntilCleared() {
        // setUserId itself records a user_login event that carries the user_id and the given
        // properties.
        assertEquals(OK, core("setUserId", """{"userId":"player-1","properties":{"vip":1}}"""))
        assertEquals(listOf("user_login", "player-1"), listOf(event().getString("name"), event().getString("user_id")))
        assertEquals("""{"vip":1}""", eventProperties())
        val deviceId = event().getString("device_id")
        // getDeviceId answers the same device_id that is stamped on events.
        assertEquals("""{"success":true,"data":"$deviceId"}""", core("getDeviceId"))
        assertEquals(OK, core("setUserId", """{"userId":"player-2"}"""))
        assertEquals("player-2", event().getString("user_id"))
        assertEquals(OK, core("clearUser"))
        core("logDeviceLogin")
        // After clearUser the event has no user_id key at all, not an empty one.
        assertFalse(event().has("user_id"))
        assertEquals(error("UserId is empty"), core("setUserId", """{"properties":{"vip":1}}"""))
    }

    @Test
    fun eventsAreRecordedWithTheirProperties() {
        assertEquals(OK, core("logEvent", """{"eventName":"battle","properties":{"stage":3}}"""))
        assertEquals("battle", event().getString("name"))
        assertEquals("""{"stage":3}""", eventProperties())
        assertEquals(OK, core("logPurchaseEvent", """{"orderId":"o-1","productName":"gems","amount":600,"currencyType":"CNY","paymentMethod":"card","properties":{"shop":"main"}}"""))
        assertEquals("charge", event().getString("name"))
        // Purchase fields are renamed: orderId to order_id, productName to product, currencyType
        // to currency_type, paymentMethod to payment_type; extra properties follow.
        assertEquals("""{"order_id":"o-1","product":"gems","amount":600,"currency_type":"CNY","payment_type":"card","shop":"main"}""", eventProperties())
        assertEquals(OK, core("logDeviceLogin"))
        assertEquals("device_login", event().getString("name"))
    }

    @Test
    fun eventInputIsChecked() {
        assertEquals(error("Event name is empty"), core("logEvent", """{"eventName":"  "}"""))
        // Unreadable event properties do not fail logEvent; the event is recorded with {} instead.
        assertEquals(OK, core("logEvent", """{"eventName":"battle","properties":"{bad"}"""))
        assertEquals("{}", eventProperties())
        fun purchase(json: String) = core("logPurchaseEvent", json)
        assertEquals(error("OrderID is empty"), purchase("""{"productName":"gems","amount":6}"""))
        assertEquals(error("ProductName is empty"), purchase("""{"orderId":"o-1","amount":6}"""))
        assertEquals(error("Amount is negative or missing"), purchase("""{"orderId":"o-1","productName":"gems","amount":"six"}"""))
        // A JSON array in place of an object is a parse error.
        assertTrue(purchase("[1]").startsWith("""{"success":false,"message":"JSON parse error"""))
    }

    @Test
    fun deviceAndUserPropertiesInitializeUpdateAndAdd() {
        // These stores are not cleared by @Before, so the keys are removed first.
        TapTapEvent.deviceProperties.remove("launches")
        TapTapEvent.userProperties.remove("gold")
        assertEquals(OK, core("deviceInitialize", """{"launches":1}"""))
        // A second initialize is ignored (launches stays 1), add gives 1+2=3 as a Long, and update
        // overwrites the value.
        assertEquals(OK, core("deviceInitialize", """{"launches":9}"""))
        assertEquals(OK, core("deviceAdd", """{"launches":2}"""))
        assertEquals(3L, TapTapEvent.deviceProperties.getLong("launches"))
        assertEquals(OK, core("deviceUpdate", """{"launches":7}"""))
        assertEquals(7, TapTapEvent.deviceProperties.getInt("launches"))
        core("userInitialize", """{"gold":100}""")
        core("userInitialize", """{"gold":5}""")
        // The same rules hold for user properties: 100 is kept over 5, and adding 0.5 gives 100.5
        // as a double.
        core("userAdd", """{"gold":0.5}""")
        assertEquals(100.5, TapTapEvent.userProperties.getDouble("gold"), 0.0)
        core("userUpdate", """{"gold":1}""")
        assertEquals(1, TapTapEvent.userProperties.getInt("gold"))
    }

    @Test
    fun commonPropertiesGoOnEventsUntilCleared() {
        assertEquals(OK, core("addCommonProperty", """{"key":"server","value":"s1"}"""))
        assertEquals(OK, core("addCommonProperties", """{"vip":1,"guild":"red"}"""))
        core("logEvent", """{"eventName":"battle","properties":{"guild":"blue"}}""")
        // Event properties override common ones with the same key: guild red becomes blue, while
        // server and vip are kept.
        assertEquals("""{"server":"s1","vip":1,"guild":"blue"}""", eventProperties())
        assertEquals(OK, core("clearCommonProperty", """{"key":"server"}"""))
        assertEquals(OK, core("clearCommonProperties", """{"keys":["vip"]}"""))
        core("logDeviceLogin")
        assertEquals("""{"guild":"red"}""", eventProperties())
        assertEquals(OK, core("clearAllCommonProperties"))
        core("logDeviceLogin")
        assertEquals("{}", eventProperties())
    }

    @Test
    fun commonPropertyInputIsChecked() {
        assertEquals(error("Key is empty"), core("addCommonProperty", """{"value":"s1"}"""))
        assertEquals(error("Invalid properties JSON"), core("addCommonProperties", "{bad"))
        assertEquals(error("Key is empty"), core("clearCommonProperty", """{"key":" "}"""))
        // A missing keys entry gives this error, while keys given as an object is a parse error.
        assertEquals(error("Keys JSON is empty"), core("clearCommonProperties", "{}"))
        assertTrue(core("clearCommonProperties", """{"keys":{"a":1}}""").startsWith("""{"success":false,"message":"JSON parse error"""))
    }

    @Test
    fun dynamicPropertiesFromTheEngineGoOnEachEvent() {
        assertEquals(OK, core("registerDynamicProperties"))
        core("addCommonProperties", """{"level":1,"server":"s1"}""")
        EngineDynamicProperties.answer = """{"level":7,"zone":"north"}"""
        core("logEvent", """{"eventName":"battle","properties":{"zone":"south"}}""")
        // Dynamic values override common ones (level 1 to 7), and event values override dynamic
        // ones (zone north to south).
        assertEquals("""{"level":7,"server":"s1","zone":"south"}""", eventProperties())
        EngineDynamicProperties.answer = "not json"
        assertEquals(OK, core("logDeviceLogin"))
        // An unparseable dynamic answer does not fail the event; only the common properties are
        // applied.
        assertEquals("""{"level":1,"server":"s1"}""", eventProperties())
    }

    @Test
    fun oaidGoesOnEvents() {
        assertEquals(OK, core("setOAID", """{"oaid":"oaid-1"}"""))
        core("logDeviceLogin")
        assertEquals("oaid-1", event().getString("oaid"))
        assertEquals(error("OAID is empty"), core("setOAID", """{"oaid":" "}"""))
    }

    @Test
    fun badRequestsGetAnErrorEnvelope() {
        assertEquals(error("Failed to parse route request"), TapCoreUERouter.route(activity, "", engine))
        // A missing params entry and unparseable text are both reported the same way.
        assertEquals(error("Failed to parse route request"), TapCoreUERouter.route(activity, "{method}", engine))
        assertEquals(error("Unknown method: LogEvent"), core("LogEvent"))
        // An empty params string counts as missing.
        assertEquals(error("Params is required for logEvent method"), core("logEvent", ""))
        // The Activity check answers first, even though "{}" would also fail as a config.
        assertEquals(error("Activity is required for init method"), TapCoreUERouter.route(null, request("init", "{}"), engine))
        assertEquals(error("Callback is required for async method: addInitCallback"), TapCoreUERouter.route(activity, request("addInitCallback"), null))
        // A malformed params text fails inside the router, under the "Route error: " prefix rather
        // than the bridge's "JSON parse error".
        assertTrue(core("setUserId", "not json").startsWith("""{"success":false,"message":"Route error: """))
    }
}
