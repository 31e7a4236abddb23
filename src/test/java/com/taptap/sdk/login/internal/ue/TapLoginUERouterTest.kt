/*
 * Checks TapLoginUERouter as the engine calls it. Sign-in answers ASYNC and delivers the account
 * through the callback once the looper idles; the current account stays readable until logout;
 * malformed requests get error envelopes. signIn asks for two scopes, requires a successful
 * callback result and returns its data object for the tests to compare.
 */
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import com.taptap.sdk.EngineCalls
import com.taptap.sdk.EngineCalls.Companion.ASYNC
import com.taptap.sdk.EngineCalls.Companion.OK
import com.taptap.sdk.EngineCalls.Companion.error
import com.taptap.sdk.EngineCalls.Companion.idle
import com.taptap.sdk.EngineCalls.Companion.request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapLoginUERouterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = EngineCalls()

    private fun login(method: String, params: String? = null, from: Activity? = activity) =
        TapLoginUERouter.route(from, request(method, params), engine)

    private fun signIn(): JSONObject {
        assertEquals(ASYNC, login("loginWithScopes", """{"scopes":["public_profile","user_friends"]}"""))
        idle()
        // engine.results accumulates over a test, so the newest result is read.
        val answer = JSONObject(engine.results.last())
        assertTrue(answer.toString(), answer.getBoolean("success"))
        return answer.getJSONObject("data")
    }

    @Test
    fun signInAnswersTheAccountThroughTheCallback() {
        val account = signIn()
        // The openid is expected to be 32 characters, and the scopes are joined with commas and no
        // spaces.
        assertEquals(32, account.getString("openid").length)
        assertEquals("public_profile,user_friends", account.getJSONObject("accessTokenDetail").getString("scopes"))
        assertEquals(ASYNC, login("loginWithScopes", """{"scopes":[]}"""))
        idle()
        // Empty scopes are still accepted as ASYNC, and the failure arrives through the callback;
        // its message is itself JSON text. EngineCalls.error does not escape, so the expected text
        // is escaped by hand.
        assertEquals(error("""{\"code\":-1,\"message\":\"No scope asked for\"}"""), engine.results.last())
        // A wrong key ("scope") fails at once with a parse error rather than through the callback.
        assertTrue(login("loginWithScopes", """{"scope":"public_profile"}""").startsWith("""{"success":false,"message":"JSON parse error"""))
    }

    @Test
    fun currentAccountStaysUntilLogout() {
        val account = signIn()
        // getCurrentAccount's data must equal what sign-in delivered, field for field.
        assertEquals("""{"success":true,"data":$account}""", login("getCurrentAccount"))
        assertEquals(OK, login("logout"))
        assertEquals(error("No account found"), login("getCurrentAccount"))
    }

    @Test
    fun badRequestsGetAnErrorEnvelope() {
        assertEquals(error("Failed to parse route request"), TapLoginUERouter.route(activity, "", engine))
        assertEquals(error("Unknown method: login"), login("login"))
        // With a null Activity, the Activity check is reported before the params.
        assertEquals(error("Activity is required for loginWithScopes method"), login("loginWithScopes", "{}", null))
        assertEquals(error("Params is required for loginWithScopes method"), login("loginWithScopes"))
        assertEquals(error("Callback is required for async method: loginWithScopes"),
            TapLoginUERouter.route(activity, request("loginWithScopes", "{}"), null))
        val finishing = Robolectric.buildActivity(Activity::class.java).setup().get().apply { finish() }
        // finish() makes the Activity finishing, which is refused before any sign-in starts.
        assertEquals(error("Activity is destroyed or finishing"), login("loginWithScopes", """{"scopes":["a"]}""", finishing))
    }
}
