/*
 * Launches GameActivity under Robolectric and reads its compliance gate through stateJson,
 * diagJson and retry. @Before logs out, so every launch starts signed out. @After resets
 * ComplianceVerdict to code 9002 and no remaining time, the verdict the launch tests expect.
 * startups counts DsGate log messages ending in " uid=<id>", one per compliance startup for that
 * id. The "dsgate" preferences carry a remembered sign-in failure into the next launch.
 */
package com.zalridex.shenlan

import android.content.Context
import com.taptap.sdk.EngineCalls.Companion.idle
import com.taptap.sdk.compliance.ComplianceVerdict
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dsgate", Context.MODE_PRIVATE)

    @Before
    fun signedOut() = TapTapLogin.logout()

    @After
    fun verdictNotDone() {
        ComplianceVerdict.code = 9002
        ComplianceVerdict.remainingTime = 0
    }

    /**
     * idle() after setup lets the asynchronous sign-in and compliance results land before the
     * state is read.
     */
    private fun launch() = Robolectric.buildActivity(GameActivity::class.java).setup().get().also { idle() }

    private fun startups(uid: String) = ShadowLog.getLogsForTag("DsGate").count { it.msg.endsWith(" uid=$uid") }

    @Test
    fun launchSignsInAndRunsTheComplianceCheck() {
        val game = launch()
        // Code 9002 is expected to leave the game blocked and fatal with no remaining time, after
        // exactly one startup for the signed-in openId.
        assertEquals("""{"real":1,"allow":0,"fatal":1,"remain":0,"tip":"实名认证未完成，无法进入游戏"}""", game.stateJson())
        assertEquals(1, startups(TapTapLogin.getCurrentTapAccount()!!.openId))
    }

    @Test
    fun diagnosticsReadOutTheGate() {
        val game = launch()
        val deadline = System.currentTimeMillis() + 30_000
        // net is filled in later and not on the main looper, so the test polls every 50 ms for up
        // to 30 s.
        while (JSONObject(game.diagJson()).getString("net").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        val diag = JSONObject(game.diagJson())
        // net is removed after its pattern is checked, so the rest can be compared exactly.
        val net = diag.remove("net") as String
        assertTrue(net, net.matches(Regex("acc=\\S+ cdn=\\S+")))
        assertEquals("""{"code":9002,"fatal":1,"remain":0,"age":-1,"login":1,"ready":1,"mode":"tap","err":""}""", diag.toString())
    }

    @Test
    fun afterARememberedSignInFailureLaunchAndRetryUseTheLocalId() {
        // tapfail=1 makes the launch skip sign-in: mode becomes "self" and uid5 holds a local id
        // of "dbld" plus 32 hex digits.
        prefs.edit().putInt("tapfail", 1).commit()
        val game = launch()
        val uid = prefs.getString("uid5", "")!!
        assertTrue(uid, uid.matches(Regex("dbld[0-9a-f]{32}")))
        val diag = JSONObject(game.diagJson())
        assertEquals("self", diag.getString("mode"))
        assertEquals("skip login (previous attempt failed)", diag.getString("err"))
        game.retry()
        idle()
        // Two startups with the local id, one at launch and one on retry, and no Tap account is
        // created.
        assertEquals(2, startups(uid))
        assertNull(TapTapLogin.getCurrentTapAccount())
    }

    @Test
    fun resultCodesDecideAllowTipAndRemainingTime() {
        val game = launch()
        fun verdict(code: Int, remaining: Int): String {
            ComplianceVerdict.code = code
            ComplianceVerdict.remainingTime = remaining
            game.retry()
            // Right after retry, before idling, allow is 0 with the waiting tip, and remain
            // already shows the new value.
            assertEquals("""{"real":1,"allow":0,"remain":$remaining,"tip":"正在完成实名认证与防沉迷校验，请稍候"}""", game.stateJson())
            idle()
            return game.stateJson()
        }
        // 500 allows play and keeps 45 minutes; 1050 is fatal with remain forced to 0; 1100 is
        // fatal but keeps 30; 1000 is not fatal and asks the player to sign in again.
        assertEquals("""{"real":1,"allow":1,"remain":45}""", verdict(500, 45))
        assertEquals("""{"real":1,"allow":0,"fatal":1,"remain":0,"tip":"今日可玩时长已用完，请明天再来"}""", verdict(1050, 30))
        assertEquals("""{"real":1,"allow":0,"fatal":1,"remain":30,"tip":"当前账号受年龄限制，无法进入游戏"}""", verdict(1100, 30))
        assertEquals("""{"real":1,"allow":0,"remain":30,"tip":"登录状态已失效，请重新进入游戏完成认证"}""", verdict(1000, 30))
    }
}
